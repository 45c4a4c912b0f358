/*
 * Keeps the MDX state of one user session, split by schema name: named set declarations with one
 * static set manager per schema, session calculated members, and category members. When an
 * application context exists, the constructor builds the user's MDX executors and registers the
 * session with the local cluster; onSessionDestroyed clears all state and removes that
 * registration. Schema load, partition, incremental load, script and security events arrive per
 * schema and either drop that schema's session entries or forward to its set manager and the
 * category member manager. Most remaining methods forward service, authorization and licensing
 * queries to the application context.
 */
package rallemex.iccube.olap.component.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalConfiguration;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSessionCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSessionCalculatedMembers;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.catmember.OlapSessionCategoryMemberManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapTransactionStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.iccube.olap.eval.set.OlapSessionSetManager;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.authorization.OlapMaxUserExceededException;
import rallemex.iccube.pub.authorization.OlapMissingRoleException;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Both maps are concurrent, yet compound set operations (check then put, iterate and copy, remove
 * and notify) also hold the allSets monitor so they act on one consistent SessionSets; the
 * security handlers and the static set evaluation methods read allSets without that monitor.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public class OlapEngineSessionContext {
    private final OlapEngineApplicationContext applicationContext;
    private final S_MdxSessionContextRef clusterContextRef;
    /**
     * Only stored and reported by isSessionLess; no method in this class changes what it does
     * because of it.
     */
    private final boolean sessionLess;
    private final String sessionId;
    private final OlapPrincipal user;
    /**
     * Never null: a null logger set given to the constructor falls back to
     * OlapDefaultLoggers.INSTANCE.
     */
    private final IOlapContextLoggers loggers;
    /**
     * Null when the session was built without an application context.
     */
    private final OlapMdxExecutors mdxExecutors;
    /**
     * Session named sets per schema name; an entry is created on the first declaration for a
     * schema and removed when that schema is unloaded or fails to load.
     */
    private final Map<String, SessionSets> allSets = new ConcurrentHashMap<>();
    private final OlapSessionCategoryMemberManager categoryMemberManager;
    /**
     * Session calculated members per schema name, created on the first added member; no entry
     * means the session defines none for that schema.
     */
    private final Map<String, OlapSessionCalculatedMemberManager> calcMemberManagers = new ConcurrentHashMap<>();

    public OlapEngineSessionContext(OlapEngineApplicationContext applicationContext, boolean sessionLess, String sessionId, OlapPrincipal user, @Nullable IOlapContextLoggers contextLoggers) {
        this.applicationContext = applicationContext;
        this.sessionLess = sessionLess;
        this.sessionId = sessionId;
        this.user = user;
        loggers = contextLoggers == null ? OlapDefaultLoggers.INSTANCE : contextLoggers;
        // A null application context is accepted: the session then has no executors and no cluster
        // registration, but set and member bookkeeping still works.
        if (applicationContext != null) {
            final OlapEngineMdxEvalConfiguration evalConfiguration = applicationContext.getMdxEvalConfiguration();
            final OlapMdxExecutorsManager mdxExecutorsManager = applicationContext.getMdxExecutorsManager();
            // The evaluation profile is picked per user, so sessions of different users can get
            // differently configured executors.
            final OlapEngineMdxEvalProfile profile = evalConfiguration.getProfile(user);
            mdxExecutors = new OlapMdxExecutors(mdxExecutorsManager, profile);
        } else {
            mdxExecutors = null;
        }
        // Both helpers receive this before the constructor finishes, and the cluster ref must
        // exist before the registration below reads its init data.
        categoryMemberManager = new OlapSessionCategoryMemberManager(this);
        clusterContextRef = new S_MdxSessionContextRef(this);
        if (applicationContext != null) {
            final M_LocalCluster cluster = applicationContext.getCluster();
            // Registers the session with the local cluster; onSessionDestroyed undoes this through
            // deleteMdxSessionContext with the same ref.
            cluster.createMdxSessionContext(clusterContextRef.createObjectInitData());
        }
    }

    public OlapEngineSessionContext(OlapEngineApplicationContext applicationContext, boolean sessionLess, String sessionId, OlapPrincipal user) {
        this(applicationContext, sessionLess, sessionId, user, null);
    }

    /**
     * Ends the session: drops all per-schema sets and calculated members, notifies the category
     * member manager, then removes the cluster registration made in the constructor.
     */
    public void onSessionDestroyed() {
        // Clearing under the monitor keeps it from interleaving with a set declaration being
        // added, copied or removed.
        synchronized (allSets) {
            allSets.clear();
        }
        calcMemberManagers.clear();
        categoryMemberManager.onSessionDestroyed();
        if (applicationContext != null) {
            final M_LocalCluster cluster = applicationContext.getCluster();
            cluster.deleteMdxSessionContext(clusterContextRef);
        }
    }

    public boolean isSessionLess() {
        return sessionLess;
    }

    // event - schema loaded/unloaded
    public void onSchemaLoadedOnError(OlapSchema schema) {
        // A failed schema load removes this session's sets and calculated members for that schema
        // name, as a full unload does; the category member manager is only notified.
        synchronized (allSets) {
            allSets.remove(schema.getName());
        }
        calcMemberManagers.remove(schema.getName());
        categoryMemberManager.onSchemaLoadedOnError();
    }

    public void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        // Partition, incremental load and script events keep the session's declarations and
        // forward to the schema's static set manager only when the session has sets for that
        // schema; the category member manager is notified in every case.
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                sets.staticSetManager.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
            }
        }
        categoryMemberManager.onSchemaPartitionsUnloaded(schema, unloadPartitionsInfo);
    }

    public void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                sets.staticSetManager.onSchemaPartitionsLoaded(loadPartitionsInfo);
            }
        }
        categoryMemberManager.onSchemaPartitionsLoaded(schema, loadPartitionsInfo);
    }

    public void onSchemaPartitionsLoadError(OlapSchema schema) {
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                sets.staticSetManager.onSchemaPartitionsLoadError();
            }
        }
        categoryMemberManager.onSchemaPartitionsLoadError(schema);
    }

    public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        // Unlike the partition events, this one also hands the request context on to the static
        // set manager.
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                sets.staticSetManager.onSchemaIncrLoaded(context, incrLoadInfo);
            }
        }
        categoryMemberManager.onSchemaIncrLoaded(schema, incrLoadInfo);
    }

    public void onSchemaIncrLoadedOnError(OlapSchema schema) {
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                sets.staticSetManager.onSchemaIncrLoadedOnError();
            }
        }
        categoryMemberManager.onSchemaIncrLoadedOnError(schema);
    }

    /**
     * Unload drops everything the session keeps under the schema name; a later declaration for a
     * reloaded schema with the same name starts a fresh SessionSets.
     */
    public void onSchemaUnloaded(OlapSchema schema) {
        synchronized (allSets) {
            allSets.remove(schema.getName());
        }
        calcMemberManagers.remove(schema.getName());
        categoryMemberManager.onSchemaUnloaded(schema);
    }

    public void onScriptStatementApplied(OlapSchema schema, OlapScriptInformation information) {
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                sets.staticSetManager.onScriptStatementApplied(information);
            }
        }
        categoryMemberManager.onScriptStatementApplied(schema, information);
    }

    // event - security removed/switched
    public void onSecurityAllPermissionsRemoved(OlapSchema schema) {
        // Forwards only when the session has sets for the schema, and reads allSets without taking
        // its monitor.
        final SessionSets sets = allSets.get(schema.getName());
        if (sets != null) {
            sets.staticSetManager.onSecurityAllPermissionsRemoved();
        }
        categoryMemberManager.onSecurityPermissionsRemoved(schema);
    }

    /**
     * permissions may be null and is passed unchanged to both the set manager and the category
     * member manager.
     */
    public void onSecurityPermissionsSwitched(OlapEngineRequestContext context, OlapSchema schema, @Nullable IOlapSchemaPermission permissions) {
        final SessionSets sets = allSets.get(schema.getName());
        if (sets != null) {
            sets.staticSetManager.onSecurityPermissionsSwitched(context, permissions);
        }
        categoryMemberManager.onSecurityPermissionsSwitched(schema, permissions);
    }

    // basic services
    public String __debug() {
        // Returns only the session id, for debug output.
        return sessionId;
    }

    public OlapPrincipal getUser() {
        return user;
    }

    public String getUserName() {
        return user.getName();
    }

    public String getUserRoleName() {
        return user.getRoleName();
    }

    @Nullable
    public OlapTenant getUserTenant() {
        return user.getTenant();
    }

    public void resetUserTenant(@Nullable OlapTenant tenant) {
        // Delegates to the principal; the session has no tenant field of its own, so getUserTenant
        // reads whatever the principal then holds.
        user.resetTenant(tenant);
    }

    /**
     * Resolves in order: the principal's own locale, else the engine component's locale, else the
     * JVM default when there is no application context or no engine component.
     */
    public Locale getUserLocale() {
        final Locale userLocale = user.getLocale();
        if (userLocale != null) {

            return userLocale;
        }
        final OlapEngineApplicationContext applicationContext = getApplicationContext();
        if (applicationContext == null) {

            return Locale.getDefault();
        }
        final OlapEngineComponent engine = applicationContext.getOlapEngineComponent();
        if (engine == null) {

            return Locale.getDefault();
        }

        return engine.getLocale();
    }

    /**
     * Always false for this class.
     */
    public boolean isForMdxCacheRebuild() {
        return false;
    }

    // services
    public OlapEngineApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Nullable
    public IOlapBigBrotherMgr getBigBrotherMgr() {
        // Like most service getters below, this dereferences applicationContext without a null
        // check, so it needs a session built with an application context.
        return applicationContext.getBigBrotherMgr();
    }

    public OlapSessionCategoryMemberManager getSessionCategoryMemberManager() {
        return categoryMemberManager;
    }

    public M_BackupManager getOrCreateBackupManager(OlapRuntimeContext runtimeContext) {
        return applicationContext.getOrCreateBackupManager(runtimeContext);
    }

    public OlapCacheManager getCacheManager() {
        return applicationContext.getCacheManager();
    }

    public OlapFileCleaner getFileCleaner() {
        return applicationContext.getFileCleaner();
    }

    public OlapProperties getOlapEngineProperties() {
        return applicationContext.getOlapEngineComponent().getProperties();
    }

    /**
     * Null for a session built without an application context.
     */
    public OlapMdxExecutors getMdxExecutors() {
        return mdxExecutors;
    }

    /**
     * Authorizes the principal through the authorization service on every call; the session caches
     * no permissions.
     */
    public OlapRolePermissions getUserPermissions(OlapRequestId requestId) {
        // The guard skips building the message string when debug logging is off.
        if (OlapLoggers.AUTHORIZATION.isDebugEnabled()) {
            OlapLoggers.AUTHORIZATION.debug("[auth] user "
                    + "[user:" + user.getName() + "] "
                    + "[role:" + user.getRoleName() + "] "
                    + "[session:" + sessionId + "]");
        }
        // Both checked authorization failures become the same runtime exception type, told apart
        // only by the message suffix: missing role versus user count.
        try {
            final IOlapPermissionsService roleService = applicationContext.getAuthorizationService();
            final OlapRolePermissions permissions = roleService.authorizeUser(requestId, user);

            return permissions;
        } catch (OlapMissingRoleException ex) {
            throw new OlapRoleAuthorizationRuntimeException(
                    "user/role ["
                            + user.getName() + "/" + user.getRoleName()
                            + "] is not authorized (missing role)");
        } catch (OlapMaxUserExceededException ex) {
            throw new OlapRoleAuthorizationRuntimeException(
                    "user/role ["
                            + user.getName() + "/" + user.getRoleName()
                            + "] is not authorized (user count)");
        }
    }

    public IcCubeRequestStatusManager getRequestStatusManager() {
        return applicationContext.getRequestStatusManager();
    }

    // licensing
    public int getIncrLoadCountPerDayLimit() {
        // The licensing checks below all forward to the application context and need it non-null.
        return applicationContext.getIncrLoadCountPerDayLimit();
    }

    public boolean isCommunity() {
        return applicationContext.isCommunity();
    }

    public boolean isMissing() {
        return applicationContext.isMissing();
    }

    public boolean isBackupLicensed() {
        return applicationContext.isBackupLicensed();
    }

    public boolean isOfflineCubeLicensed() {
        return applicationContext.isOfflineCubeLicensed();
    }

    public boolean isAccessRightsLicensed() {
        return applicationContext.isAccessRightsLicensed();
    }

    public boolean isGviLicensed() {
        return applicationContext.isGviLicenced();
    }

    public boolean isMmapFactsLicensed() {
        return applicationContext.isMmapFactsLicenced();
    }

    public boolean isRealTimeLicensed() {
        return applicationContext.isRealTimeLicensed();
    }

    public boolean isIncrLoadLicensed() {
        return applicationContext.isIncrLoadLicensed();
    }

    public boolean isSchedulerLicensed() {
        return applicationContext.isSchedulerLicensed();
    }

    public boolean isManagementApiLicensed() {
        return applicationContext.isManagementApiLicensed();
    }

    public boolean isReportServerLicensed() {
        return applicationContext.isReportServerLicensed();
    }

    public boolean isPrintServerLicensed() {
        return applicationContext.isPrintServerLicensed();
    }

    public boolean isMultithreadedMdxQueryLicensed() {
        return applicationContext.isMultithreadedMdxQueryLicensed();
    }

    public boolean isAsyncLoadReadLicensed() {
        return applicationContext.isAsyncLoadReadLicensed();
    }

    public boolean isAsyncLoadProcLicensed() {
        return applicationContext.isAsyncLoadProcLicensed();
    }

    public boolean isTablePartitioningLicensed() {
        return applicationContext.isTablePartitioningLicensed();
    }

    public boolean isFactsPartitioningLicensed() {
        return applicationContext.isFactsPartitioningLicensed();
    }

    public boolean isAllDataSourcesLicensed() {
        return applicationContext.isAllDataSourcesLicensed();
    }

    public boolean isPerspectivesLicensed() {
        return applicationContext.isPerspectivesLicensed();
    }

    @Nullable
    public String getPoweredBy() {
        return applicationContext.getPoweredBy();
    }

    public boolean isMethodsModuleAuthorized(String moduleName) {
        return applicationContext.isMethodsModuleAuthorized(moduleName);
    }

    // loggers
    public IOlapContextLoggers getLoggers() {
        return loggers;
    }

    // cluster access
    public S_MdxSessionContextRef getClusterContextRef() {
        return clusterContextRef;
    }

    // transaction
    public void begin() {
    }

    /**
     * begin, rollback and commit are empty: a session context keeps no transaction state.
     */
    public void rollback() {
    }

    public void commit(OlapTransactionStatementExecutionContext context) {
    }

    // calculated members
    public IOlapCalculatedMembers getCalcMemberManagerForLookup(OlapSchema schema, @Nullable OlapCalculatedMemberManager calcMemberManager) {
        // With no session manager for the schema, the schema-level manager is returned unchanged
        // and may be null; otherwise both are passed into an OlapSessionCalculatedMembers that is
        // returned instead.
        final OlapSessionCalculatedMemberManager manager = calcMemberManagers.get(schema.getName());
        if (manager == null) {

            return calcMemberManager;
        } else {

            return new OlapSessionCalculatedMembers(manager, calcMemberManager);
        }
    }

    public void addCalcMemberIfNotContained(OlapInstrLocationRange errorLocation, OlapNameContext nameContext, OlapSchema schema, OlapMember calcMember) {
        // The manager is created on first use from the schema name that keys it; handling of an
        // already present member is left to addSessionCalcMemberIfNotContained.
        final OlapSessionCalculatedMemberManager manager = calcMemberManagers.computeIfAbsent(schema.getName(), OlapSessionCalculatedMemberManager::new);
        manager.addSessionCalcMemberIfNotContained(errorLocation, nameContext, calcMember);
    }

    public void removeCalcMember(OlapNameContext nameContext, OlapEntityIdentifier id, OlapSchema schema, @Nullable OlapCube cube) {
        // Nothing happens when the session never added a calculated member for this schema.
        final OlapSessionCalculatedMemberManager manager = calcMemberManagers.get(schema.getName());
        if (manager != null) {
            manager.dropSessionCalcMember(nameContext, id, cube);
        }
    }

    // named sets
    public boolean hasSessionSet(OlapSchema schema) {
        // False both when the schema has no SessionSets and when all its declarations were
        // removed, since removal leaves the emptied entry in place.
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());

            return sets != null && !sets.setDeclarations.isEmpty();
        }
    }

    public List<OlapSetDeclaration> getSetDeclarations(OlapSchema schema) {
        synchronized (allSets) {
            // Builds a new list of new OlapSetDeclaration objects from the stored fields, so the
            // returned list is detached from the map; an unknown schema gives an empty list.
            final List<OlapSetDeclaration> declarations = new ArrayList<>();
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                for (OlapSetDeclaration declaration : sets.setDeclarations.values()) {
                    declarations.add(new OlapSetDeclaration(
                            declaration.isForSelect(),
                            declaration.getCubeName(),
                            declaration.getSetName(),
                            declaration.isSessionScoped(),
                            declaration.isDynamicEvaluation(),
                            declaration.getMdx(),
                            declaration.getFormula(),
                            declaration.getDisplayFolder(),
                            declaration.getDescription()));
                }
            }

            return declarations;
        }
    }

    public boolean containsSetDeclaration(OlapSchema schema, String name) {
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {

                return sets.setDeclarations.containsKey(name);
            } else {

                return false;
            }
        }
    }

    @Nullable
    public OlapSetDeclaration lookupSetDeclaration(OlapSchema schema, String name) {
        synchronized (allSets) {
            // Null both when the schema has no session sets and when the name is not declared.
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {

                return sets.setDeclarations.get(name);
            } else {

                return null;
            }
        }
    }

    public void addSetDeclarationIfNotContained(OlapInstrLocationRange definitionRange, OlapSchema schema, @Nullable String cube, String name, boolean sessionScoped, boolean dynamicEvaluation, String mdx, OlapInstr formula, @Nullable String displayFolder, @Nullable String description) {
        // The monitor is reentrant, so the nested containsSetDeclaration call takes it again;
        // holding it across check and put means two threads cannot both add the same name.
        synchronized (allSets) {
            if (containsSetDeclaration(schema, name)) {
                // Declaring a name already present for this schema fails with DUPLICATED_NAMED_SET
                // at the given definition range, and the existing declaration stays.
                throw new OlapEvaluationException(definitionRange, OlapErrorCode.DUPLICATED_NAMED_SET, name);
            } else {
                SessionSets sets = allSets.get(schema.getName());
                // The first declaration for a schema creates its SessionSets, and with it the
                // schema's static set manager.
                if (sets == null) {
                    sets = new SessionSets(schema);
                    allSets.put(schema.getName(), sets);
                }
                // Declarations added here are always stored with isForSelect false.
                sets.setDeclarations.put(
                        name,
                        new OlapSetDeclaration(
                                false, cube, name, sessionScoped, dynamicEvaluation, mdx, formula, displayFolder, description));
            }
        }
    }

    /**
     * Names not declared are skipped; the static set manager hears only about declarations
     * actually removed, and the schema entry stays even when it becomes empty.
     */
    public void removeSetDeclarations(OlapSchema schema, List<String> names) {
        synchronized (allSets) {
            final SessionSets sets = allSets.get(schema.getName());
            if (sets != null) {
                for (String name : names) {
                    final OlapSetDeclaration declaration = sets.setDeclarations.remove(name);
                    if (declaration != null) {
                        sets.staticSetManager.removeSetDeclaration(declaration);
                    }
                }
            }
        }
    }

    @Nullable
    public OlapSetEvaluation getEvaluatedStaticSetDeclaration(OlapEvaluationContext eContext, OlapSetDeclaration setDeclaration) {
        // Runs without the allSets monitor; a schema with no SessionSets, for example after an
        // unload dropped the entry between declaring and evaluating a set, is reported as an
        // unexpected evaluation error.
        final OlapSchema schema = eContext.getSchema();
        final SessionSets sets = allSets.get(schema.getName());
        if (sets == null) {
            throw new OlapEvaluationException(eContext, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, "missing schema [" + schema + "] SESSION set [" + setDeclaration.getQualifiedSetName() + "]");
        }

        // The result comes straight from the static set manager and may be null.
        return sets.staticSetManager.getEvaluatedStaticSetDeclaration(eContext, setDeclaration);
    }

    public OlapSetEvaluation evaluateStaticSetDeclaration(OlapEvaluationContext eContext, OlapSetDeclaration setDeclaration) {
        final OlapSchema schema = eContext.getSchema();
        // Same lookup and error as the method above, but here the manager's result is declared
        // non-null.
        final SessionSets sets = allSets.get(schema.getName());
        if (sets == null) {
            throw new OlapEvaluationException(eContext, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, "missing schema [" + schema + "] SESSION set [" + setDeclaration.getQualifiedSetName() + "]");
        }

        return sets.staticSetManager.evaluateStaticSetDeclaration(eContext, setDeclaration);
    }

    // classes
    static class SessionSets {
        final OlapSchema schema;
        /**
         * Declarations keyed by set name; every name lookup in this class goes through this map
         * rather than through the manager.
         */
        final Map<String, OlapSetDeclaration> setDeclarations = new CdCaseInsensitiveHashMap<>();
        /**
         * One static set manager per schema entry, created with the entry and discarded with it
         * when the schema is unloaded.
         */
        final OlapSessionSetManager staticSetManager;

        SessionSets(OlapSchema schema) {
            this.schema = schema;
            staticSetManager = new OlapSessionSetManager(schema);
        }
    }
}
