/*
 * Builds and maintains one role's permissions on each schema, lazily. Schema lifecycle events
 * (load, incremental load, script statements, partition loads and unloads, errors) put a
 * placeholder permission into the schema's slot for this role. The placeholder is either a
 * from-scratch one or an incremental one that wraps an existing created permission.
 * getSchemaPermissions later turns the placeholder into a real permission: from-scratch builds
 * validate the role definition against the administrator permissions and then use full control or
 * the subclass hook, while incremental placeholders call increment. All reads and writes of the
 * slot happen under one monitor, and build times are recorded in timings.
 */
package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorException;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationHelper;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedIncrLoadPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedLoadPartitionsPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedUnloadPartitionsPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaOnErrorPermissions;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.schemas.OlapEngineInMemorySchemaDefFactoryHelper;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class OlapRoleSchemasRegularPermissions extends OlapRoleSchemasPermissions {

    /**
     * Supplies the request status manager used for error reporting and the cache manager told of
     * every permission switch. It is also passed into the validation context.
     */
    private final OlapEngineApplicationContext olapEngineApplicationContext;
    /**
     * Passed to the validation context during from-scratch builds, so the role is checked against
     * what the administrator role allows.
     */
    private final OlapRolePermissions administratorPermissions;
    private final OlapRoleDefinition roleDefinition;

    /**
     * Build times kept per schema name: full builds replace the value and incremental builds add
     * to it.
     */
    protected final OlapRoleSchemasPermissionsTimings timings;

    /**
     * A single monitor guards every read and write of this role's permission slot. Java monitors
     * are reentrant, so isSchemaAuthorized and unsafeOnDemandSchemaPermissions can lock again
     * while getSchemaPermissions already holds it.
     */
    private final Object lock = new Object();

    public OlapRoleSchemasRegularPermissions(
        OlapEngineApplicationContext olapEngineApplicationContext,
        OlapRolePermissions administratorPermissions,
        OlapRoleDefinition roleDefinition
    ) {
        this.olapEngineApplicationContext = olapEngineApplicationContext;
        this.administratorPermissions = administratorPermissions;
        this.roleDefinition = roleDefinition;

        this.timings = new OlapRoleSchemasPermissionsTimings(this);
    }

    @Override
    public long getTotalElapsedMS() {
        // Reads the totals that getSchemaPermissions records through setElapsedMS and
        // addElapsedMS.
        return timings.getTotalElapsedMS();
    }

    @Override
    public String getDetailedTotalElapsedMS() {
        return timings.getDetailedTotalElapsedMS();
    }

    //#region Events

    @Override
    public String getDefinitionForUX() {
        // Taken straight from the role definition's schema permissions; no schema state is
        // involved.
        return roleDefinition.getSchemaPermsDefinitionForUX();
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // The logger comes from the request context, so log lines follow that request's logger
        // setup.
        Logger logger = requestContext.getLoggers().authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (loaded) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            //
            // Create dummy instance as its just a schema load, but will be create in an on-demand way
            //
            schema.setPermissions(this, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    /**
     * Chooses between a from-scratch rebuild and an incremental one. New members always force a
     * rebuild. Without new members, the existing permission is kept as the base for an incremental
     * placeholder, provided it can serve as one.
     */
    @Override
    public void onSchemaIncrLoaded(
        OlapEngineRequestContext requestContext,
        OlapSchema schema,
        OlapSchemaIncrLoadInfo incrLoadInfo
    ) {
        Logger logger = requestContext.getLoggers().authorization();
        synchronized (lock) {
            if (incrLoadInfo.hasNewMembers()) {
                if (logger.isInfoEnabled()) {
                    logger.info(
                        "authorization : schema [" + schema.getName() + "] (incr-load) on-demand permissions setup (role:" +
                        roleDefinition.getName() + ") SCRATCH (new-members)"
                    );
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
            }
            else {
                IOlapSchemaPermission existing = schema.getPermissions(this);
                // Only a permission that exists, is not in error and is already created can be a
                // base. For example, a slot holding an error permission from an earlier failed
                // build falls back to SCRATCH here.
                if (existing == null || existing.isError() || !existing.isCreated()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("authorization : schema [" + schema.getName() + "] (incr-load) on-demand permissions setup (role:" + roleDefinition.getName() + ") SCRATCH");
                    }
                    switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
                }
                else {
                    if (logger.isInfoEnabled()) {
                        logger.info("authorization : schema [" + schema.getName() + "] (incr-load) on-demand permissions setup (role:" + roleDefinition.getName() + ") INCR");
                    }
                    // Wraps the existing permission with the load info; the work is deferred until
                    // getSchemaPermissions sees the placeholder is not created and is incremental.
                    switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedIncrLoadPermissions(existing, incrLoadInfo));
                }
            }
        }
    }

    /**
     * After a failed incremental load, the existing permission is discarded entirely and the next
     * access rebuilds from scratch.
     */
    @Override
    public void onSchemaIncrLoadedOnError(
        OlapEngineRequestContext requestContext,
        OlapSchema schema
    ) {
        Logger logger = requestContext.getLoggers().authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (incr-load on-error) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            // Goes through switchPermissions, so the cache manager is told about the replacement.
            switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    /**
     * A script statement can change the schema, so permissions always restart from scratch here,
     * whatever was there before.
     */
    @Override
    public void onSchemaScriptStatementApplied(
        OlapEngineRequestContext requestContext,
        OlapSchema schema,
        OlapScriptInformation information
    ) {
        Logger logger = requestContext.getLoggers().authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info(
                    "authorization : schema [" + schema.getName() + "] (script statement applied) on-demand permissions setup (role:" +
                    roleDefinition.getName() + ")"
                );
            }
            //
            // Create dummy instance as its just a script modification, but will be create in an on-demand way
            //
            switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    /**
     * Unloading leaves this role's slot untouched.
     */
    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // Nothing to do
    }

    /**
     * Same decision as the incremental load without new members: a created, non-error permission
     * becomes the base of an incremental unload placeholder; otherwise a scratch placeholder is
     * installed.
     */
    @Override
    public void onSchemaPartitionsUnloaded(
        OlapEngineRequestContext requestContext,
        OlapSchema schema,
        OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo
    ) {
        Logger logger = requestContext.getLoggers().authorization();
        synchronized (lock) {
            IOlapSchemaPermission existing = schema.getPermissions(this);
            if (existing == null || existing.isError() || !existing.isCreated()) {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions unloaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") SCRATCH");
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
            }
            else {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions unloaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") INCR");
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedUnloadPartitionsPermissions(existing, unloadPartitionsInfo));
            }
        }
    }

    /**
     * Mirrors onSchemaPartitionsUnloaded, but wraps the existing permission with the
     * load-partitions info instead.
     */
    @Override
    public void onSchemaPartitionsLoaded(
        OlapEngineRequestContext requestContext,
        OlapSchema schema,
        OlapSchemaLoadPartitionsInfo loadPartitionsInfo
    ) {
        Logger logger = requestContext.getLoggers().authorization();
        synchronized (lock) {
            IOlapSchemaPermission existing = schema.getPermissions(this);
            if (existing == null || existing.isError() || !existing.isCreated()) {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions loaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") SCRATCH");
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
            }
            else {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions loaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") INCR");
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedLoadPartitionsPermissions(existing, loadPartitionsInfo));
            }
        }
    }

    /**
     * Installs a scratch placeholder with schema.setPermissions, not switchPermissions, so unlike
     * most handlers the cache manager is not called here; onSchemaLoaded does the same.
     */
    @Override
    public void onSchemaPartitionsLoadError(
        OlapEngineRequestContext requestContext,
        OlapSchema schema
    ) {
        Logger logger = requestContext.getLoggers().authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (partitions error) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            schema.setPermissions(this, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    //#endregion

    @Override
    protected final boolean isSchemaAuthorized(OlapSchema schema) {
        // Any value already in the slot counts as authorized, even a placeholder or an error
        // permission. Only an empty slot leads to a lookup by schema name in the validated schemas
        // definition.
        synchronized (lock) {
            IOlapSchemaPermission schemaPermission = schema.getPermissions(this);
            if (schemaPermission != null) {
                // Permission already computed for this schema and role
                return true;
            }
            else {
                try {
                    IOlapRoleSchemasDefinition schemas = roleDefinition.getValidatedSchemasPermissions();
                    return schemas.isSchemaAuthorized(schema.getName());
                }
                catch (RuntimeException ex) {
                    // Should never happen has role should have already been validated!!
                    OlapLoggers.AUTHORIZATION.error(
                        "[auth] schema [" + schema.getName() +
                            "] access is disabled for role [" + roleDefinition.getName() +
                            "] due to invalid schemas definition.",
                        ex
                    );
                }
                // Reached only after the lookup threw; the exception is logged and access is
                // denied instead of propagated.
                return false;
            }
        }
    }

    /**
     * Resolves the permission for one request. Example: with an empty slot and an authorized
     * schema, a local scratch placeholder is made, built on demand, reported, switched into the
     * slot and timed with setElapsedMS. With an incremental placeholder, increment(role name) is
     * called and the time is added with addElapsedMS.
     */
    @Override
    public final IOlapSchemaPermission getSchemaPermissions(
        OlapEngineRequestContext context,
        OlapSchema schema,
        boolean withPerspective
    ) {
        IOlapSchemaPermission permissions;
        OlapRequestId requestId = context.getRequestId();
        synchronized (lock) {
            permissions = schema.getPermissions(this);
            // An empty slot means no event has installed anything yet. An unauthorized schema
            // throws at once; otherwise the placeholder lives only locally until switchPermissions
            // stores the built result.
            if (permissions == null) {
                boolean authorized = isSchemaAuthorized(schema);
                if (!authorized) {
                    throw new OlapRoleAuthorizationRuntimeException("The schema [" + schema.getName() + "] is not available (permissions inconsistency)");
                }
                permissions = new OlapRoleSchemaNotCreatedPermissions(schema);
            }
            // Already-created permissions skip building and timing entirely and go straight to the
            // perspective step.
            if (!permissions.isCreated()) {
                long startMS = System.currentTimeMillis();
                // The placeholder's isIncremental flag picks the path: scratch placeholders
                // rebuild fully, incremental ones wrap an existing permission.
                if (!permissions.isIncremental()) {
                    // On-Demand
                    permissions = onDemandSchemaPermissions(
                        context,
                        requestId,
                        schema
                    );
                }
                else {
                    // Incremental
                    permissions = permissions.increment(roleDefinition.getName());
                }
                // Report errors if any
                reportPermissionsOnError(requestId.getClientUUID(), permissions);
                // The result is stored even if it is an error permission. Later events see isError
                // and schedule a scratch rebuild, while isSchemaAuthorized keeps treating the
                // filled slot as authorized.
                switchPermissions(context, schema, permissions);
                // Elapsed time covers the build, the error reporting and the switch, including the
                // cache manager call.
                long elapsedMS = System.currentTimeMillis() - startMS;
                //
                // Measure & Log on-demand time spent
                //
                if (!permissions.isIncremental()) {
                    if (OlapLoggers.AUTHORIZATION.isDebugEnabled()) {
                        OlapLoggers.AUTHORIZATION.debug("[auth] schema [" + schema + "] perms. elapsed (full load) : " + CdTimeUtils.formatMillis(elapsedMS));
                    }
                    timings.setElapsedMS(schema.getName(), elapsedMS);
                }
                else {
                    if (OlapLoggers.AUTHORIZATION.isDebugEnabled()) {
                        OlapLoggers.AUTHORIZATION.debug("[auth] schema [" + schema + "] perms. elapsed (incr. load) : " + CdTimeUtils.formatMillis(elapsedMS));
                    }
                    timings.addElapsedMS(schema.getName(), elapsedMS);
                }
            }
            // Only the returned value is decorated with the perspective; the slot keeps the
            // undecorated permission.
            return withPerspective ? schema.decorateWithPerspective(permissions) : permissions;
        }
    }

    /**
     * Does nothing unless the permission is in error. Otherwise it logs a header and each error
     * with its full message, then sends the request status manager a generic UNEXPECTED_ERROR
     * followed by the individual errors, under the client UUID.
     */
    private void reportPermissionsOnError(
        String requestUuid,
        IOlapSchemaPermission permissions
    ) {
        if (permissions.isError()) {
            OlapLoggers.AUTHORIZATION.error("[auth] schema access is disabled for role [" + roleDefinition.getName() + "] due to the following errors.");
            for (OlapContextualError error : permissions.getErrors()) {
                OlapLoggers.AUTHORIZATION.error("[auth] " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
            }
            IcCubeRequestStatusManager statusManager = olapEngineApplicationContext.getRequestStatusManager();
            statusManager.onRequestError(
                requestUuid,
                new OlapRoleDefinitionError(
                    OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR,
                    "authorization : schema access is disabled for role [" + roleDefinition.getName() + "] due to permissions definitions errors."
                )
            );
            statusManager.onRequestErrors(requestUuid, permissions.getErrors());
        }
    }

    /**
     * Swaps the slot and passes the role name, the new permission and the previous one (possibly
     * null) to the cache manager's onSchemaSecurityPermissionsSwitched. Callers hold the lock, so
     * the swap and the notification happen together.
     */
    private void switchPermissions(
        OlapEngineRequestContext context,
        OlapSchema schema,
        IOlapSchemaPermission permissions
    ) {
        IOlapSchemaPermission prev = schema.switchPermissions(this, permissions);
        OlapCacheManager cacheManager = olapEngineApplicationContext.getCacheManager();
        cacheManager.onSchemaSecurityPermissionsSwitched(
            context,
            schema,
            roleDefinition.getName(),
            permissions,
            prev
        );
    }

    //
    //#region On-demand permissions creation (validated with the administrator permissions)
    //

    private IOlapSchemaPermission onDemandSchemaPermissions(
        OlapEngineRequestContext context,
        OlapRequestId requestId,
        OlapSchema schema
    ) {
        // Turns every failure into an error permission instead of an exception, so
        // getSchemaPermissions always has something to report and store. A contextual big
        // exception keeps its own error list.
        try {
            return unsafeOnDemandSchemaPermissions(
                context,
                requestId,
                schema
            );
        }
        catch (OlapContextualBigException ex) {
            return new OlapRoleSchemaOnErrorPermissions(
                roleDefinition.getName(),
                schema,
                ex.getErrors()
            );
        }
        catch (RuntimeException ex) {
            // Any other runtime exception becomes a single UNEXPECTED_ERROR carrying the
            // exception's message.
            List<OlapContextualError> errors = new ArrayList<>();
            errors.add(new OlapRoleDefinitionError(
                OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR,
                ex.getMessage()
            ));
            return new OlapRoleSchemaOnErrorPermissions(
                roleDefinition.getName(),
                schema,
                errors
            );
        }
    }

    private IOlapSchemaPermission unsafeOnDemandSchemaPermissions(
        OlapEngineRequestContext context,
        OlapRequestId requestId,
        OlapSchema schema
    ) throws OlapContextualBigException {
        // Start time for the checkpoint log line, which formats the elapsed time with
        // formatMillisEx(startMS).
        long startMS = System.currentTimeMillis();
        String roleName = roleDefinition.getName();
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] create (from-scratch) permissions for role [" + roleName + "] schema [" + schema.getName() + "]");
        }
        synchronized (lock) {
            OlapRoleDefinitionErrorManager errorManager = new OlapRoleDefinitionErrorManager(false);
            try {
                //
                // Validate the role
                //
                OlapRoleDefinitionApplyValidationContext validationContext = new OlapRoleDefinitionApplyValidationContext(
                    olapEngineApplicationContext,
                    context.isSessionLess(),
                    administratorPermissions,
                    requestId,
                    errorManager,
                    // Use in-memory registry
                    new OlapEngineInMemorySchemaDefFactoryHelper(schema.getDefinitionFactory()),
                    schema
                );
                // Validates the whole role definition; the null argument means there is no
                // enclosing definition level.
                OlapRoleDefinitionValidationHelper.validateDefinition(
                    validationContext,
                    null, // no definition-level
                    roleDefinition
                );
                // Validation errors stop the build before any permission object is made.
                if (errorManager.hasErrors()) {
                    throw errorManager.asException();
                }
                IOlapRoleSchemasDefinition schemasPermissions = roleDefinition.getValidatedSchemasPermissions();
                // An unauthorized schema gives an error permission that is returned, not thrown,
                // so it is stored and reported like other failures.
                if (!schemasPermissions.isSchemaAuthorized(schema.getName())) {
                    return new OlapRoleSchemaOnErrorPermissions(
                        roleDefinition.getName(),
                        schema,
                        "schema [" + schema.getName() + " is not authorized in role [" + roleName + "]"
                    );
                }
                // Creation shares the validation context and so the same error manager; errors it
                // records without throwing are caught by the next check.
                IOlapSchemaPermission schemaPermissions = doCreateSchemaPermissions(
                    validationContext,
                    roleDefinition,
                    schema
                );
                // A second check catches errors added while the permissions were being created.
                if (errorManager.hasErrors()) {
                    throw errorManager.asException();
                }
                if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                    OlapLoggers.AUTHORIZATION.info("[auth] create (from-scratch) permissions for role [" + roleName + "] schema [" + schema.getName() + "] done successfully");
                }
                OlapLoggers.CHECKPOINTS.info("[ic3] created (from-scratch) permissions for role [%s] and schema [%s] in [%s]".formatted(roleName, schema.getName(), CdTimeUtils.formatMillisEx(startMS)));
                return schemaPermissions;
            }
            catch (OlapRoleDefinitionErrorException ex) {
                errorManager.addError(ex.getError());
                throw errorManager.asException();
            }
            catch (RuntimeException ex) {
                errorManager.addException(ex);
                throw errorManager.asException();
            }
        }
    }

    private IOlapSchemaPermission doCreateSchemaPermissions(
        OlapRoleDefinitionApplyValidationContext validationContext,
        OlapRoleDefinition validRoleDefinition,
        OlapSchema schema
    ) {
        // The role definition is pushed as the error context, so errors recorded during creation
        // are attached to this role.
        OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
        errorManager.pushContext(validRoleDefinition);
        try {
            IOlapSchemaPermission schemaPermissions;

            // Full-control roles get full-control permissions directly and never reach the
            // subclass hook.
            if (validRoleDefinition.isFullControl()) {
                //
                // An administrator role, so full-control
                //
                schemaPermissions = new OlapRoleSchemaFullControlPermissions(schema);
            }
            else {
                schemaPermissions = doCreateSchemaPermissionsX(
                    validationContext,
                    validRoleDefinition,
                    schema
                );
            }

            return schemaPermissions;
        }
        finally {
            // Popping in finally keeps the error manager's context stack balanced even when
            // creation throws.
            errorManager.popContext();
        }
    }

    /**
     * <li> You can use validRoleDefinition.isFullControl() to check if it is an administrator role. </li>
     */
    protected abstract IOlapSchemaPermission doCreateSchemaPermissionsX(
        OlapRoleDefinitionApplyValidationContext validationContext,
        OlapRoleDefinition validRoleDefinition,
        OlapSchema schema
    );

    //
    //#endregion
    //

    @Override
    public String toString() {
        // The role name identifies this object, for example wherever it is turned into a string.
        return roleDefinition.getName();
    }
}
