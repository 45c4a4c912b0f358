/*
 * Keeps an in-memory table from role name to role permissions, guarded by a single lock, and
 * rebuilds it from role definitions at startup or on re-apply. Every rebuild first clears the
 * table and seeds the two predefined roles. Each definition is then validated and turned into
 * full-control or regular permissions. Each loaded schema is then set up once per role, and schema
 * lifecycle events are forwarded to every role. On-the-fly roles can be added one at a time and
 * removed by UUID, all at once, or after an idle period, with each removal reported to the engine
 * component. Lookup methods serve user authorization, revision checks and UX listings.
 */
package rallemex.iccube.authorization.permissions.service;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.authorization.definition.role.IOlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.applications.builder.OlapRoleApplicationPermissionsBuilder;
import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePrintingPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRoleRegularPermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissionsDetails;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationHelper;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.schemas.OlapEngineEmptySchemaDefFactoryHelper;
import rallemex.iccube.olap.component.schemas.OlapEngineInMemorySchemaDefFactoryHelper;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.pub.authentication.OlapAuthenticationServiceException;
import rallemex.iccube.pub.authorization.OlapMissingRoleException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The protected helpers (on-the-fly creation, idle cleanup, role lookup and whole-table
 * processing) run under the same lock as the public methods, so code built on them shares one
 * consistent view of the table.
 */
public abstract class OlapDefaultRolePermissionsService
        extends OlapAbstractRolePermissionsService {

    /**
     * Guards allRolePermissions and revisionNumber. Every method that reads or writes either field
     * synchronizes on it. Java monitors are reentrant, so nested calls such as applyPermissions
     * reaching setupAuthorizedSchemaOnDemandPermissions and getAdministratorRolePermissions do not
     * deadlock.
     */
    private final Object globalLOCK = new Object();

    /**
     * Keyed by role name. After any reset it holds "administrator" and "administrator-print".
     * doCreateApplicationPermissions refuses to install a role under a name that is already
     * present.
     */
    private final Map<String, OlapRolePermissions> allRolePermissions = new HashMap<>();
    /**
     * Starts at -1 and is raised only after a rebuild finishes without a thrown error. The first
     * successful startup gives 0, and one later successful re-apply gives 1. A rebuild that throws
     * leaves the number unchanged.
     */
    private int revisionNumber = -1;

    @Override
    public void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
        super.configure(configuration);
    }

    @Override
    public void configureEx(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
        super.configureEx(configuration);
    }

    /**
     * Resets the table to the predefined roles only, so getAdministratorRolePermissions works
     * before any definitions are applied.
     */
    @Override
    public void setupOnConfigured() {
        synchronized (globalLOCK) {
            clearAndSetupPredefinedRoles();
        }
    }

    /**
     * The same reset as after configuration, so a failed startup still leaves the administrator
     * roles usable.
     */
    @Override
    public void setupOnStartupError() {
        synchronized (globalLOCK) {
            clearAndSetupPredefinedRoles();
        }
    }

    /**
     * Only logs problems. Any RuntimeException is caught and logged, so a failing profile cannot
     * abort the startup sequence that calls this method.
     */
    @Override
    public void reportDashboardsPermissionsOnStartup(OlapRequestId requestId) {
        synchronized (globalLOCK) {
            try {
                for (OlapRolePermissions perms : allRolePermissions.values()) {
                    OlapRoleFlatDashboardsProfile profile = perms.getDashboardsPermissions();
                    if (profile.isOnError()) {
                        OlapLoggers.AUTHORIZATION.error("[auth] invalid dashboards authorization definition in role [" + perms.getRoleName() + "]");
                    }
                }
            } catch (RuntimeException ex) {
                OlapLoggers.AUTHORIZATION.error("[auth] unexpected error while reporting dashboards authorization", ex);
            }
        }
    }

    /**
     * Same reporting as for dashboards, except that a role may have no docs profile; a null
     * profile is skipped.
     */
    @Override
    public void reportDocsPermissionsOnStartup(OlapRequestId requestId) {
        synchronized (globalLOCK) {
            try {
                for (OlapRolePermissions perms : allRolePermissions.values()) {
                    OlapRoleFlatDocsProfile profile = perms.getDocsPermissions();
                    if (profile != null && profile.isOnError()) {
                        OlapLoggers.AUTHORIZATION.error("[auth] invalid docs authorization definition in role [" + perms.getRoleName() + "]");
                    }
                }
            } catch (RuntimeException ex) {
                OlapLoggers.AUTHORIZATION.error("[auth] unexpected error while reporting docs authorization", ex);
            }
        }
    }

    /**
     * If doCreateApplicationPermissions throws, the table still holds the predefined roles plus
     * every definition that validated, because the batch keeps going past failures. The revision
     * number is then not raised.
     */
    @Override
    public void setupApplicationsPermissionsOnStartup(
            OlapRequestId requestId,
            OlapRoleDefinitions roleDefinitions) throws OlapContextualBigException {
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] (startup) create application permissions");
        }
        synchronized (globalLOCK) {
            clearAndSetupPredefinedRoles();
            doCreateApplicationPermissions(requestId, roleDefinitions);
            revisionNumber++;
        }
    }

    /**
     * Rebuilds all roles while the schemas are locked for writing, and returns true when setting
     * up any schema for any role failed. The rebuild may throw; in that case the finally block
     * still reattaches permissions to every schema, and the exception then propagates instead of a
     * result being returned.
     */
    @Override
    public boolean applyPermissions(
            OlapEngineRequestContext requestContext,
            OlapRoleDefinitions roleDefinitions) throws OlapContextualBigException {
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] applying (re-apply) role definitions");
        }
        synchronized (globalLOCK) {
            // Clearing here also drops every on-the-fly role, so clients must recreate them after
            // a re-apply.
            clearAndSetupPredefinedRoles();

            OlapEngineComponent olapEngine = getOlapEngineApplicationContext().getOlapEngineComponent();
            // The elevated context is used only to fetch the schemas. Cache notifications and
            // schema setup below use the caller's context and its request id.
            OlapEngineRequestContext elevated = requestContext.elevateForApplyPermissions();
            // WRITE mode is requested because every schema's permissions are removed and rebuilt
            // below.
            List<OlapSchema> schemas = olapEngine.getAllAuthorizedSchemas(elevated, IcCubeSchemaAccessLockMode.WRITE);

            // -----------------------------------------------------------------
            // Important : even if errors occur (no transactional framework)
            //             do not return early
            //             restore the in-memory schema properly
            // -----------------------------------------------------------------

            boolean hasError = false;
            try {
                OlapCacheManager cacheManager = getOlapEngineApplicationContext().getCacheManager();
                for (OlapSchema schema : schemas) {
                    // Permissions are stripped from every schema before the roles are rebuilt, and
                    // the cache manager is told about each schema right after its removal.
                    schema.removeAllPermissions();
                    cacheManager.onSchemaSecurityAllPermissionsRemoved(requestContext, schema);
                }

                doCreateApplicationPermissions(requestContext.getRequestId(), roleDefinitions);
                revisionNumber++;
            } finally {
                // Runs even after a failed rebuild, so each schema is set up again against
                // whatever roles the table now holds. One failure does not stop the loop over the
                // remaining schemas.
                for (OlapSchema schema : schemas) {
                    if (!setupAuthorizedSchemaOnDemandPermissions(requestContext, schema)) {
                        hasError = true;
                    }
                }
            }
            return hasError;
        }
    }

    /**
     * Bulk removal of every on-the-fly role; predefined and definition-based roles stay.
     */
    @Override
    public void deleteAllOnTheFlyPermissions() {
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] deleting all the on-the-fly permissions");
        }
        synchronized (globalLOCK) {
            // Keys are collected first and removed afterwards, because removing from the HashMap
            // while iterating its entry set would throw ConcurrentModificationException.
            List<String> toDeleteK = new ArrayList<>();
            List<OlapRolePermissions> toDeleteP = new ArrayList<>();

            for (Map.Entry<String, OlapRolePermissions> entry : allRolePermissions.entrySet()) {
                String key = entry.getKey();
                OlapRolePermissions perms = entry.getValue();
                if (perms.isOnTheFly()) {
                    toDeleteK.add(key);
                    toDeleteP.add(perms);
                }
            }
            unsafeDeletePermissions(toDeleteK, toDeleteP);
        }
    }

    /**
     * Does not lock by itself, so the caller must already hold globalLOCK. The two lists are
     * parallel: index i of toDeleteP is the permissions found under key i of toDeleteK.
     */
    private void unsafeDeletePermissions(List<String> toDeleteK, List<OlapRolePermissions> toDeleteP) {
        List<IOlapSchemasPermission> allDeleted = new ArrayList<>();

        for (int ii = 0; ii < toDeleteK.size(); ii++) {
            String key = toDeleteK.get(ii);
            OlapRolePermissions perms = toDeleteP.get(ii);

            // A key that is already gone is skipped, so it is neither reported nor logged.
            OlapRolePermissions deleted = allRolePermissions.remove(key);
            if (deleted != null) {
                allDeleted.add(deleted.getSchemasPermissions());

                if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                    OlapLoggers.AUTHORIZATION.info("[auth] delete the permissions attached to the role [" + perms.getRoleName() + "]");
                }
            }
        }
        // The engine component is notified once with all removed schema permissions, even when the
        // list is empty.
        getOlapEngineApplicationContext().getOlapEngineComponent().onSchemasPermissionsDeleted(allDeleted);
    }

    /**
     * Removes the single role whose definition UUID equals uuid, but only if that role is
     * on-the-fly. A missing UUID or a role that is not on-the-fly is logged and ignored. A null
     * uuid never matches, because the comparison is made on the stored UUID.
     */
    @Override
    public void deleteOnTheFlyPermissions(String uuid) {
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] deleting the on-the-fly permissions [" + uuid + "]");
        }
        synchronized (globalLOCK) {
            String toDeleteK = null;
            OlapRolePermissions toDelete = null;

            // Linear search that stops at the first match in HashMap order. If several roles
            // shared a UUID, which one is found would not be predictable.
            for (Map.Entry<String, OlapRolePermissions> entry : allRolePermissions.entrySet()) {
                String key = entry.getKey();
                OlapRolePermissions perms = entry.getValue();

                OlapRoleDefinition role = perms.getDefinition();
                String roleUUID = role.getUUID();
                if (roleUUID != null && roleUUID.equals(uuid)) {
                    toDeleteK = key;
                    toDelete = perms;
                    break;
                }
            }
            if (toDelete == null) {
                if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                    OlapLoggers.AUTHORIZATION.info("[auth] the permissions [" + uuid + "] does not exist");
                }
                return;
            }
            if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                OlapLoggers.AUTHORIZATION.info("[auth] deleting the permissions [" + uuid + "] attached to the role [" + toDelete.getRoleName() + "]");
            }
            if (!toDelete.isOnTheFly()) {
                if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                    OlapLoggers.AUTHORIZATION.info("[auth] cannot delete the permissions [" + uuid + "] attached to the role [" + toDelete.getRoleName() + "] : on-the-fly permissions only can be deleted");
                }
                return;
            }
            // The entry was found under the same lock, so this removal returns it and the engine
            // is told about exactly one set of schema permissions.
            OlapRolePermissions deleted = allRolePermissions.remove(toDeleteK);
            if (deleted != null) {
                getOlapEngineApplicationContext().getOlapEngineComponent().onSchemasPermissionsDeleted(Collections.singletonList(deleted.getSchemasPermissions()));
            }
            if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                OlapLoggers.AUTHORIZATION.info("[auth] the permissions [" + uuid + "] attached to the role [" + toDelete.getRoleName() + "] has been removed : " + (deleted != null));
            }
        }
    }

    /**
     * Removes on-the-fly roles that isOnTheFlyIdlePeriodExpired reports as idle for idlePeriod,
     * which the log message expresses in minutes. It uses the same collect-then-remove pattern as
     * deleteAllOnTheFlyPermissions.
     */
    protected void cleanupOnTheFlyIdlePermissions(int idlePeriod) {
        OlapLoggers.AUTHENTICATION.info("[auth] onTheFlyPerms housekeeping [" + idlePeriod + " min.]");

        synchronized (globalLOCK) {
            List<String> toDeleteK = new ArrayList<>();
            List<OlapRolePermissions> toDeleteP = new ArrayList<>();

            for (Map.Entry<String, OlapRolePermissions> entry : allRolePermissions.entrySet()) {
                String key = entry.getKey();
                OlapRolePermissions perms = entry.getValue();
                if (perms.isOnTheFly() && perms.isOnTheFlyIdlePeriodExpired(idlePeriod)) {
                    toDeleteK.add(key);
                    toDeleteP.add(perms);
                }
            }
            unsafeDeletePermissions(toDeleteK, toDeleteP);
        }
    }

    /**
     * Caller must hold globalLOCK. Replaces the whole table, on-the-fly roles included, with a
     * full-control "administrator" role and a printing "administrator-print" role.
     */
    private void clearAndSetupPredefinedRoles() {
        allRolePermissions.clear();

        allRolePermissions.put(
                "administrator",
                new OlapRoleFullControlPermissions(
                        "administrator"));

        allRolePermissions.put(
                "administrator-print",
                new OlapRolePrintingPermissions(
                        "administrator-print"));
    }

    /**
     * Each definition is built on its own, and its errors are collected instead of stopping the
     * loop. For three definitions where only the second is invalid, the first and third are
     * installed and one exception carrying the second's errors is thrown at the end.
     */
    private void doCreateApplicationPermissions(
            OlapRequestId requestId,
            OlapRoleDefinitions roleDefinitions) throws OlapContextualBigException {
        // Runs on the whole definition set before any role is built.
        roleDefinitions.fixForPredefinedRoles();

        List<OlapContextualError> allErrors = new ArrayList<>();

        for (OlapRoleDefinition roleDefinition : roleDefinitions) {
            try {
                doCreateApplicationPermissions(requestId, roleDefinition, false);
            } catch (OlapContextualBigException ex) {
                allErrors.addAll(ex.getErrors());
            }
        }
        if (!allErrors.isEmpty()) {
            throw new OlapContextualBigException(allErrors);
        }
    }

    /**
     * Validates one definition without a loaded schema (empty schema-definition factory) and, if
     * it is clean, installs and returns its permissions. Errors recorded by the error manager and
     * errors thrown during validation both end in one OlapContextualBigException. The method never
     * returns null.
     */
    private OlapRolePermissions doCreateApplicationPermissions(
            OlapRequestId requestId,
            OlapRoleDefinition roleDefinition,
            boolean validateForOnTheFlyRoleSetup) throws OlapContextualBigException {
        List<OlapContextualError> allErrors = new ArrayList<>();

        try {
            OlapRoleDefinitionErrorManager errorManager = new OlapRoleDefinitionErrorManager(false);
            OlapRoleDefinitionValidationContext validationContext = new OlapRoleDefinitionValidationContext(
                    requestId,
                    getOlapEngineApplicationContext().getOlapEngineComponent().getProperties(),
                    getOlapEngineApplicationContext().getOlapEngineComponent().getFunctionRepository(),
                    errorManager,
                    new OlapEngineEmptySchemaDefFactoryHelper(),
                    true,
                    false,
                    validateForOnTheFlyRoleSetup);

            OlapRoleDefinitionValidationHelper.validateDefinition(
                    validationContext,
                    null,
                    roleDefinition);

            if (!errorManager.hasErrors()) {
                String roleName = roleDefinition.getName();

                OlapRolePermissions permissions;
                // Full-control definitions need no application permissions. Regular roles are
                // built from the application permissions derived from the definition, together
                // with the administrator role's permissions.
                if (roleDefinition.isFullControl()) {
                    permissions = new OlapRoleFullControlPermissions(
                            roleName,
                            roleDefinition);
                } else {
                    OlapRoleApplicationPermissionsBuilder builder = new OlapRoleApplicationPermissionsBuilder();
                    OlapRoleApplicationPermissions appPermissions = builder.createApplicationPermissions(roleDefinition);
                    permissions = new OlapRoleRegularPermissions(
                            getOlapEngineApplicationContext(),
                            getAdministratorRolePermissions(),
                            roleDefinition,
                            appPermissions);
                }
                // A name that is already present throws a plain RuntimeException. This is not
                // caught by the OlapContextualBigException handler, so it also escapes the batch
                // loop. At that point the map already holds the new entry in place of the old one.
                OlapRolePermissions prev = allRolePermissions.put(roleName, permissions);
                if (prev != null) {
                    throw new RuntimeException("internal error : inconsistent permissions setup");
                }
                return permissions;
            }
            allErrors.addAll(errorManager.getErrors());
        } catch (OlapContextualBigException ex) {
            allErrors.addAll(ex.getErrors());
        }
        throw new OlapContextualBigException(allErrors);
    }

    /**
     * Validates with the on-the-fly flag set. It returns null instead of throwing when the
     * definition has errors, and reports those errors against the request.
     */
    @Nullable
    protected OlapRolePermissions createOnTheFlyPermissions(
            OlapRequestId requestId,
            OlapRoleDefinition roleDefinition) {
        OlapRolePermissions permissions = createOnTheFlyApplicationPermissions(requestId, roleDefinition, true);
        return permissions;
    }

    /**
     * Only building the role is done under the lock. Logging and status reporting in the catch
     * block run after the lock is released.
     */
    @Nullable
    private OlapRolePermissions createOnTheFlyApplicationPermissions(
            OlapRequestId requestId,
            OlapRoleDefinition roleDefinition,
            boolean validateForOnTheFlyRoleSetup) {
        try {
            synchronized (globalLOCK) {
                return doCreateApplicationPermissions(
                        requestId,
                        roleDefinition,
                        validateForOnTheFlyRoleSetup);
            }
        } catch (OlapContextualBigException ex) {
            OlapLoggers.AUTHORIZATION.error("[auth] on-the-fly-role permissions errors [" + roleDefinition.getName() + "]");

            for (OlapContextualError error : ex.getErrors()) {
                OlapLoggers.AUTHORIZATION.error("[auth] " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
            }

            IcCubeRequestStatusManager statusManager = getOlapEngineApplicationContext().getRequestStatusManager();

            String requestUuid = requestId.getClientUUID();

            // The request status gets one summary error naming the role, followed by every
            // detailed validation error, all keyed by the client UUID of the request.
            statusManager.onRequestError(
                    requestUuid,
                    new OlapRoleDefinitionError(
                            OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR,
                            "authorization : on-the-fly-role (application) permissions errors [" + roleDefinition.getName() + "]."));

            statusManager.onRequestErrors(
                    requestUuid,
                    ex.getErrors());

            return null;
        }
    }

    /**
     * Called only for its exception: it throws OlapMissingRoleException when the user's role is
     * not in the table.
     */
    @Override
    public void checkUserRole(OlapPrincipal user) throws OlapMissingRoleException {
        getExistingRolePermissions(user);
    }

    @Override
    public OlapRolePermissions authorizeUser(
            OlapRequestId requestId,
            OlapPrincipal user) throws OlapMissingRoleException {
        OlapRolePermissions permissions = getExistingRolePermissions(user);
        return permissions;
    }

    /**
     * Same lookup as authorizeUser, but only the application part of the permissions is returned.
     */
    @Override
    public OlapRoleApplicationPermissions authorizeUserForApplications(OlapPrincipal user)
            throws OlapMissingRoleException {
        OlapRolePermissions permissions = getExistingRolePermissions(user);
        return permissions.getApplicationPermissions();
    }

    /**
     * Returns -1 until the first successful startup setup.
     */
    @Override
    public int getRevisionNumber() {
        synchronized (globalLOCK) {
            return revisionNumber;
        }
    }

    /**
     * Throws only if no reset has run yet, since every reset reinserts this entry.
     */
    @Override
    public OlapRolePermissions getAdministratorRolePermissions() {
        synchronized (globalLOCK) {
            OlapRolePermissions permissions = allRolePermissions.get("administrator");
            if (permissions == null) { // unexpected
                throw new CdProgrammingException("internal error : missing administrator role");
            }
            return permissions;
        }
    }

    /**
     * Returns null for unknown names. On-the-fly roles are included.
     */
    @Nullable
    @Override
    public OlapRolePermissions getRolePermissions(String roleName) {
        synchronized (globalLOCK) {
            return allRolePermissions.get(roleName);
        }
    }

    /**
     * Includes on-the-fly roles. The order follows HashMap iteration and is not sorted.
     */
    @Override
    public List<String> getAllRoleNames(boolean withAdmin, boolean withAnonymous) {
        synchronized (globalLOCK) {
            List<String> names = new ArrayList<>();
            for (String roleName : allRolePermissions.keySet()) {
                if (!withAdmin) {
                    if ("administrator".equals(roleName)
                            || "administrator-print".equals(roleName)) {
                        continue;
                    }
                }
                if (!withAnonymous) {
                    if ("anonymous".equals(roleName)) {
                        continue;
                    }
                }
                names.add(roleName);
            }
            return names;
        }
    }

    /**
     * Same filters as getAllRoleNames, and on-the-fly roles are also left out. The result is
     * unsorted.
     */
    @Override
    public List<String> getAllRoleNamesForUX(boolean withAdmin, boolean withAnonymous) {
        synchronized (globalLOCK) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, OlapRolePermissions> entry : allRolePermissions.entrySet()) {
                String roleName = entry.getKey();

                if (!withAdmin) {
                    if ("administrator".equals(roleName)
                            || "administrator-print".equals(roleName)) {
                        continue;
                    }
                }
                if (!withAnonymous) {
                    if ("anonymous".equals(roleName)) {
                        continue;
                    }
                }
                OlapRolePermissions perms = entry.getValue();
                if (perms.isOnTheFly()) { // UX - on-the-fly permissions are not displayed
                    continue;
                }

                names.add(roleName);
            }
            return names;
        }
    }

    /**
     * Returns lightweight views rather than the definitions themselves. Each view delegates five
     * getters to the stored definition at call time, and the list is sorted by name using
     * case-sensitive String ordering.
     */
    @Override
    public List<IOlapRoleDefinition> getAllRoleDefinitionsForUX(boolean withAdmin, boolean withAnonymous) {
        synchronized (globalLOCK) {
            List<IOlapRoleDefinition> names = new ArrayList<>();
            for (Map.Entry<String, OlapRolePermissions> entry : allRolePermissions.entrySet()) {
                String roleName = entry.getKey();

                if (!withAdmin) {
                    if ("administrator".equals(roleName)
                            || "administrator-print".equals(roleName)) {
                        continue;
                    }
                }
                if (!withAnonymous) {
                    if ("anonymous".equals(roleName)) {
                        continue;
                    }
                }
                OlapRolePermissions perms = entry.getValue();
                if (perms.isOnTheFly()) { // UX - on-the-fly permissions are not displayed
                    continue;
                }

                OlapRoleDefinition definition = perms.getDefinition();
                names.add(
                        new IOlapRoleDefinition() {
                            @Override
                            public String getUUID() {
                                return definition.getUUID();
                            }

                            @Override
                            public String getName() {
                                return definition.getName();
                            }

                            @Nullable
                            @Override
                            public String getDescription() {
                                return definition.getDescription();
                            }

                            @Override
                            public OlapRoleFlatDashboardsProfile getValidatedDashboardsPermissions() {
                                return definition.getValidatedDashboardsPermissions();
                            }

                            @Nullable
                            @Override
                            public OlapRoleFlatDocsProfile getValidatedDocsPermissions() {
                                return definition.getValidatedDocsPermissions();
                            }
                        }
                );
            }
            // Case-sensitive ordering here differs from getAllPermissionsForUX, which ignores
            // case, so the two listings can order names differently.
            names.sort(Comparator.comparing(IOlapRoleDefinition::getName));

            return names;
        }
    }

    /**
     * Returns the stored definition itself, whereas getRoleDefinitionByName returns a copy. The
     * first match in HashMap order wins.
     */
    @Nullable
    @Override
    public OlapRoleDefinition getRoleDefinitionByUUID(String uuid) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions perms : allRolePermissions.values()) {
                OlapRoleDefinition definition = perms.getDefinition();
                if (uuid.equals(definition.getUUID())) {
                    return definition;
                }
            }
            return null;
        }
    }

    @Nullable
    @Override
    public OlapRoleDefinition getRoleDefinitionByName(String name) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions perms : allRolePermissions.values()) {
                OlapRoleDefinition definition = perms.getDefinition();
                if (name.equals(definition.getName())) {
                    // A copy is returned, so callers may modify the result without touching the
                    // installed role.
                    return definition.copy();
                }
            }
            return null;
        }
    }

    @Override
    public boolean hasRole(String roleName) {
        synchronized (globalLOCK) {
            return allRolePermissions.containsKey(roleName);
        }
    }

    /**
     * Returns true for a definition without a name, for a name not in the table, or when equals
     * reports a difference from the installed definition. Returns false only for an identical
     * definition already installed.
     */
    @Override
    public boolean isNewOrUpdated(OlapRoleDefinition definition) {
        String definitionName = definition.getName();
        if (definitionName == null) {
            return true;
        }
        synchronized (globalLOCK) {
            OlapRolePermissions permissions = allRolePermissions.get(definitionName);
            if (permissions == null) {
                return true;
            }
            OlapRoleDefinition existingDefinition = permissions.getDefinition();
            return !existingDefinition.equals(definition);
        }
    }

    /**
     * The list is built under the lock and sorted after the lock is released, by role name
     * ignoring case. It includes predefined and on-the-fly roles with their usage count and
     * elapsed time.
     */
    @Override
    public List<UxPermissions> getAllPermissionsForUX() {
        List<UxPermissions> allPerms = new ArrayList<>();

        synchronized (globalLOCK) {
            for (Map.Entry<String, OlapRolePermissions> entry : allRolePermissions.entrySet()) {
                String roleName = entry.getKey();
                OlapRolePermissions perms = entry.getValue();
                OlapRoleDefinition definition = perms.getDefinition();

                allPerms.add(
                        new UxPermissions(
                                definition.getUUID(),
                                roleName,
                                perms.isOnTheFly(),
                                perms.getOnTheFlyUsed(),
                                perms.getTotalElapsedMS()));
            }
        }
        allPerms.sort((o1, o2) -> o1.getRoleName().compareToIgnoreCase(o2.getRoleName()));
        return allPerms;
    }

    /**
     * Returns null when no role has this UUID. The comparison calls equals on each stored
     * definition's UUID.
     */
    @Nullable
    @Override
    public UxPermissionsDetails getPermissionsDetailsForUX(String uuid) {
        synchronized (globalLOCK) {
            for (Map.Entry<String, OlapRolePermissions> entry : allRolePermissions.entrySet()) {
                String roleName = entry.getKey();
                OlapRolePermissions perms = entry.getValue();
                OlapRoleDefinition definition = perms.getDefinition();

                if (definition.getUUID().equals(uuid)) {
                    return new UxPermissionsDetails(
                            definition.getUUID(),
                            roleName,
                            perms.isOnTheFly(),
                            perms.getOnTheFlyUsed(),
                            perms.getTotalElapsedMS(),
                            perms.getDetailedTotalElapsedMS(),
                            perms.getSchemaPermsDefinitionForUX(),
                            perms.getDashboardsPermsDefinitionForUX(),
                            perms.getDocsPermsDefinitionForUX());
                }
            }
            return null;
        }
    }

    /**
     * The success flag is ignored here, because failures are already logged and reported to the
     * request status manager inside the setup.
     */
    @Override
    protected void doOnSchemaLoaded(
            OlapEngineRequestContext requestContext,
            OlapSchema schema) {
        synchronized (globalLOCK) {
            setupAuthorizedSchemaOnDemandPermissions(requestContext, schema);
        }
    }

    /**
     * Forwards the incremental load to every role, full-control ones included, unlike the schema
     * setup, which skips them. The other schema event hooks below follow the same pattern.
     */
    @Override
    protected void doOnSchemaIncrLoaded(
            OlapEngineRequestContext requestContext,
            OlapSchema schema,
            OlapSchemaIncrLoadInfo incrLoadInfo) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                rolePermissions.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
            }
        }
    }

    @Override
    protected void doOnSchemaIncrLoadedOnError(
            OlapEngineRequestContext requestContext,
            OlapSchema schema) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                rolePermissions.onSchemaIncrLoadedOnError(requestContext, schema);
            }
        }
    }

    @Override
    protected void doOnSchemaScriptStatementApplied(
            OlapEngineRequestContext requestContext,
            OlapSchema schema,
            OlapScriptInformation information) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                rolePermissions.onSchemaScriptStatementApplied(requestContext, schema, information);
            }
        }
    }

    @Override
    protected void doOnSchemaUnloaded(
            OlapEngineRequestContext requestContext,
            OlapSchema schema) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                rolePermissions.onSchemaUnloaded(requestContext, schema);
            }
        }
    }

    @Override
    protected void doOnSchemaPartitionsUnloaded(
            OlapEngineRequestContext requestContext,
            OlapSchema schema,
            OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                rolePermissions.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
            }
        }
    }

    @Override
    protected void doOnSchemaPartitionsLoaded(
            OlapEngineRequestContext requestContext,
            OlapSchema schema,
            OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                rolePermissions.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
            }
        }
    }

    @Override
    protected void doOnSchemaPartitionsLoadError(
            OlapEngineRequestContext requestContext,
            OlapSchema schema) {
        synchronized (globalLOCK) {
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                rolePermissions.onSchemaPartitionsLoadError(requestContext, schema);
            }
        }
    }

    /**
     * Attempts every role even after a failure, so one bad role does not block the others. Returns
     * true only if every role succeeded.
     */
    private boolean setupAuthorizedSchemaOnDemandPermissions(
            OlapEngineRequestContext requestContext,
            OlapSchema schema) {
        synchronized (globalLOCK) {
            boolean hasError = false;
            for (OlapRolePermissions rolePermissions : allRolePermissions.values()) {
                if (!setupAuthorizedSchemaOnDemandPermissions(requestContext, rolePermissions, schema)) {
                    hasError = true;
                }
            }
            return !hasError;
        }
    }

    /**
     * Returns false only when validation fails. An unauthorized schema or a full-control role both
     * return true without calling onSchemaLoaded.
     */
    private boolean setupAuthorizedSchemaOnDemandPermissions(
            OlapEngineRequestContext requestContext,
            OlapRolePermissions rolePermissions,
            OlapSchema schema) {
        OlapRequestId requestId = requestContext.getRequestId();

        try {
            if (rolePermissions.isFullControl()) {
                // no setup needed
                return true;
            }
            // validate the role definition against the loaded schema before granting access to it
            OlapRoleDefinitionErrorManager errorManager = new OlapRoleDefinitionErrorManager(false);
            // Unlike doCreateApplicationPermissions, validation here uses the loaded schema's own
            // definition factory, so references to schema content are checked against the real
            // schema.
            OlapRoleDefinitionApplyValidationContext validationContext = new OlapRoleDefinitionApplyValidationContext(
                    getOlapEngineApplicationContext(),
                    requestContext.isSessionLess(),
                    getAdministratorRolePermissions(),
                    requestId,
                    errorManager,
                    new OlapEngineInMemorySchemaDefFactoryHelper(schema.getDefinitionFactory()), null);

            OlapRoleDefinition roleDefinition = rolePermissions.getDefinition();

            OlapRoleDefinitionValidationHelper.validateDefinition(
                    validationContext,
                    null,
                    roleDefinition);

            if (errorManager.hasErrors()) {
                throw errorManager.asException();
            }

            IOlapRoleSchemasDefinition schemasPermissions = roleDefinition.getValidatedSchemasPermissions();
            // Only roles whose validated schema permissions authorize this schema name get
            // onSchemaLoaded. Other roles skip this schema and still count as a success.
            boolean isAuthorized = schemasPermissions.isSchemaAuthorized(schema.getName());
            if (isAuthorized) {
                rolePermissions.onSchemaLoaded(requestContext, schema);
            }
            return true;
        } catch (OlapContextualBigException ex) {
            // On error, onSchemaLoaded is not called for this role, which the log reports as
            // schema access being disabled. The same summary-plus-details errors are pushed to the
            // request status under the client UUID.
            OlapLoggers.AUTHORIZATION.error("[auth] schema [" + schema.getName() + "] access is disabled for role [" + rolePermissions.getRoleName() + "] due to the following errors.");

            for (OlapContextualError error : ex.getErrors()) {
                OlapLoggers.AUTHORIZATION.error("[auth] error - " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
            }

            IcCubeRequestStatusManager statusManager = getOlapEngineApplicationContext().getRequestStatusManager();

            String requestUuid = requestId.getClientUUID();

            statusManager.onRequestError(
                    requestUuid,
                    new OlapRoleDefinitionError(
                            OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR,
                            "authorization : schema access is disabled for role [" + rolePermissions.getRoleName() + "] due to permissions definitions errors."));

            statusManager.onRequestErrors(
                    requestUuid,
                    ex.getErrors());
            return false;
        }
    }

    /**
     * Looks up the role named by the principal, and passes the user name along only for the
     * exception message.
     */
    protected OlapRolePermissions getExistingRolePermissions(OlapPrincipal user) throws OlapMissingRoleException {
        String roleName = user.getRoleName();
        return getExistingRolePermissions(user.getName(), roleName);
    }

    /**
     * Throws OlapMissingRoleException instead of returning null when the role is absent.
     */
    protected OlapRolePermissions getExistingRolePermissions(String userName, String roleName) throws OlapMissingRoleException {
        synchronized (globalLOCK) {
            OlapRolePermissions permissions = allRolePermissions.get(roleName);
            if (permissions == null) {
                throw new OlapMissingRoleException(userName, roleName);
            }
            return permissions;
        }
    }

    /**
     * Receives the live table, not a copy, so any change the processor makes affects the service
     * directly.
     */
    public interface AllRolePermissionsProcessor {

        void process(Map<String, OlapRolePermissions> rolePermissionsByName) throws OlapMissingRoleException;
    }

    /**
     * Runs the processor while holding globalLOCK, so it sees the table unchanged by other threads
     * for the whole call.
     */
    protected void processAllRolePermissions(AllRolePermissionsProcessor processor) throws OlapMissingRoleException {
        synchronized (globalLOCK) {
            processor.process(allRolePermissions);
        }
    }

}
