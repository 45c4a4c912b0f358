/*
 * Base authentication service that links configuration to role permissions and schema life-cycle
 * events. configure first hands the configuration to a permissions service when one is present,
 * then registers a schema listener if the engine component is reachable. Schema changes reach the
 * overridable doOnSchemaChanged hook through onSchemaChanged. It also supplies defaults for
 * photos, shutdown and user-name comparison, plus a static check of principal data against request
 * headers.
 */
package rallemex.iccube.pub.authentication;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.principal.OlapPrincipalPhoto;
import rallemex.iccube.pub.tenant.OlapTenant;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for authentication service
 */
public abstract class IcCubeAbstractAuthenticationService implements IOlapAuthenticationService {

	/**
	 * Constructor
	 */
	protected IcCubeAbstractAuthenticationService() {
	}

	@Override
	public void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
		OlapLoggers.AUTHENTICATION.info("[auth] configure Authentication Service (base)");

		try {
			// A missing property skips this step; any RuntimeException here, including a failed
			// cast, is rethrown as a fatal OlapAuthenticationServiceException with the same
			// message.
			IOlapPermissionsService permissionsService = (IOlapPermissionsService) configuration.getConfigurationProperty("ic3rolePermissions");
			if (permissionsService != null)
				permissionsService.configureEx(configuration);
		} catch (RuntimeException ex) {
			throw new OlapAuthenticationServiceException(true, ex.getMessage(), ex);
		}

		OlapEngineApplicationContext olapEngineApplicationContext = (OlapEngineApplicationContext) configuration.getConfigurationProperty("olapEngineAppContext");
		// Without an application context or engine component no listener is registered, and
		// doOnSchemaChanged is never called.
		if (olapEngineApplicationContext != null) {
			OlapEngineComponent engineComponent = olapEngineApplicationContext.getOlapEngineComponent();
			if (engineComponent != null) {
				OlapLoggers.AUTHENTICATION.info("[auth] configure Authentication Service (base) : listening schema life-cycle");
				engineComponent.addStructuralSchemaLifeCycleListener(new IOlapEngineSchemaLifeCycleListener() {
					@Override
					public void onSchemaStartedPhaseI(OlapEngineRequestContext context, OlapSchema schema, String command) {
					}

					@Override
					public void onSchemaStartedPhaseII(OlapEngineRequestContext context, OlapSchema schema, String command) {
					}

					@Override
					public void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema) {
					}

					@Override
					public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
						onSchemaChanged(context, schema);
					}

					@Override
					public void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
						onSchemaChanged(context, schema);
					}

					@Override
					public void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context, OlapSchema schema) {
					}

					@Override
					public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
						onSchemaChanged(context, schema);
					}

					@Override
					public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
						onSchemaChanged(context, schema);
					}

					@Override
					public void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information) {
						onSchemaChanged(context, schema);
					}

                    @Override
                    public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
                    }

					@Override
					public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
						onSchemaChanged(context, schema);
					}

					@Override
					public void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
						onSchemaChanged(context, schema);
					}

					@Override
					public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
						onSchemaChanged(context, schema);
					}
				});
			}
		}
	}

	/**
	 * The tenant name is null when the request context has no user tenant.
	 */
	private void onSchemaChanged(OlapEngineRequestContext context, OlapSchema schema) {
		OlapTenant tenant = context.getUserTenant();
		String tenantName = tenant != null ? tenant.getName() : null;

		String schemaName = schema.getName();

		OlapLoggers.AUTHENTICATION.info("[auth] schema changed [" + tenantName + "] [" + schemaName + "]");

		doOnSchemaChanged(tenantName, schemaName);
	}

	/**
	 * No-op override point; it receives the tenant name, possibly null, and the schema name for
	 * each forwarded event.
	 */
	protected void doOnSchemaChanged(@Nullable String tenantName, String schemaName) {
		// DO NOTHING
	}

	/**
	 * No user has a photo unless a subclass overrides this.
	 */
	@Override
	public @Nullable OlapPrincipalPhoto getUserPhoto(String user) {
		return null;
	}

	/**
	 * Only logs; nothing is released by default.
	 */
	@Override
	public void shutdownNow() {
		OlapLoggers.AUTHENTICATION.info("[auth] shutting down");
		// DO NOTHING BY DEFAULT
		OlapLoggers.AUTHENTICATION.info("[auth] shut down");
	}

	/**
	 * For example, "Alice" and "alice" match only when isUserNameCaseSensitive returns false.
	 */
	@Override
	public boolean isSameUser(OlapPrincipal principal, String userName) {
		String principalName = principal.getName();
		if (isUserNameCaseSensitive()) {
			return principalName.equals(userName);
		} else {
			return principalName.equalsIgnoreCase(userName);
		}
	}

	/**
	 * Each auth-info key names an HTTP header that must equal the stored value, e.g. stored
	 * X-Tenant=a against header b returns false. Null auth info passes. When blank headers aren't
	 * ignored, a missing header fails against any non-null stored value.
	 */
	public static boolean assertPrincipal(HttpServletRequest request, OlapPrincipal principal, boolean assertPrincipalConsistency, boolean assertPrincipalConsistencyIgnoreEmptyHeader) {
		if (!assertPrincipalConsistency)
			return true;

		Map<String, String> consistency = principal.getAuthInfo();
		if (consistency != null) {
			for (var entry : consistency.entrySet()) {
				String key = entry.getKey();
				String headerValue = request.getHeader(key);
				if (assertPrincipalConsistencyIgnoreEmptyHeader && CdStringUtils.isNullOrBlank(headerValue))
					continue;

				String principalValue = entry.getValue();
				if (!Objects.equals(principalValue, headerValue)) {
					// The level check avoids building the message when info logging is off.
					if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
						OlapLoggers.AUTHORIZATION.info("[auth] principal inconsistency [" + key + "][" + principalValue + "][" + headerValue + "]");
					}
					return false;
				}
			}
		}

		// Reached when every entry matched or was skipped.
		return true;
	}

}
