/*
 * Validation context used when role permissions are applied to a schema. Applications are not
 * validated; schemas are. It reports that it is applying permissions to a loaded schema and
 * returns that schema, which may be null. It can also build an engine request context that runs
 * under the given elevated permissions, for lookups during validation.
 */
package rallemex.iccube.authorization.validation.common;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.pub.principal.OlapInternalPrincipal;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class OlapRoleDefinitionApplyValidationContext extends OlapRoleDefinitionValidationContext {
  private final OlapEngineApplicationContext engineApplicationContext;
  private final boolean sessionLess;
  private final OlapRolePermissions elevatedPermissions;
  @Nullable
  private final OlapSchema schema;

  public OlapRoleDefinitionApplyValidationContext(OlapEngineApplicationContext engineApplicationContext,
                                                  boolean sessionLess,
                                                  OlapRolePermissions elevatedPermissions,
                                                  OlapRequestId requestId,
                                                  OlapRoleDefinitionErrorManager errorManager,
                                                  OlapEngineSchemaDefFactoryHelper helper,
                                                  @Nullable OlapSchema schema) {
    // Engine properties and the function repository come from the engine component, so callers
    // only pass the application context.
    super(requestId,
            engineApplicationContext.getOlapEngineComponent().getProperties(),
            engineApplicationContext.getOlapEngineComponent().getFunctionRepository(),
            errorManager,
            helper,
            false, /* applicationsValidationRequired */
            true, /* schemasValidationRequired */
            false /* validateForOnTheFlyRoleSetup */
    );
    this.engineApplicationContext = engineApplicationContext;
    this.sessionLess = sessionLess;
    this.elevatedPermissions = elevatedPermissions;
    this.schema = schema;
  }

  // creates a new request context running with the elevated permissions
  public OlapEngineRequestContext createdOlapEngineContext__() {
    Locale locale = this.engineApplicationContext.getOlapEngineComponent().getLocale();

    OlapPrincipal principal = new OlapInternalPrincipal("icCube", elevatedPermissions.getRoleName(), locale);
    String sessionId = "applyPerms:" + UUID.randomUUID().toString();

    OlapEngineSessionContext sessionContext = new OlapEngineSessionContext(this.engineApplicationContext,
            this.sessionLess,
            sessionId,
            principal);

    OlapRequestId requestId = this.getRequestId();

    OlapEngineRequestContext requestContext = new OlapEngineRequestContext(sessionContext,
            requestId,
            this.elevatedPermissions,
            true);
    return requestContext;
  }

  /**
   * Entities are looked up with the default names, as the schema builder does.
   */
  public OlapNameContext getNameContext() {
    // One shared default-names instance, so lookups do not depend on session naming.
    return OlapDefaultNamesContext.SINGLETON;
  }

  @Override
  public boolean isApplyingPermissionsToLoadedSchema() {
    return true;
  }

  @Override
  public OlapSchema getLoadedSchema() {
    // May be null, as the constructor accepts a null schema.
    return this.schema;
  }
}
