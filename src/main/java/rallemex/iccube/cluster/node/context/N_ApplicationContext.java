/*
 * Holds the node-wide services that OLAP processing needs: configuration, file cleaner,
 * request-status manager, backup manager, engine and security-permissions manager. The first four
 * come from the caller; the engine and the permissions manager are created here. It also receives
 * schema cache events and forwards each one, unchanged, to the permissions manager, so permission
 * state follows schema load, incremental load, partition, script, unload and permission-switch
 * events.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupManager;
import rallemex.iccube.cluster.node.engine.N_CacheEventListener;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.node.engine.N_RequestStatusManager;
import rallemex.iccube.cluster.node.perms.N_SecurityPermissionsManager;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;

public class N_ApplicationContext implements N_CacheEventListener {

    private final OlapFileCleaner fileCleaner;
    private final N_RequestStatusManager requestStatusManager;
    private final N_BackupManager backupManager;
    private final N_SecurityPermissionsManager securityPermissionsManager;
    private final N_OlapEngine engine;
    private final OlapEngineComponentConfiguration configuration;

    public N_ApplicationContext(OlapEngineComponentConfiguration configuration,
                                OlapFileCleaner fileCleaner,
                                N_RequestStatusManager requestStatusManager,
                                N_BackupManager backupManager) {
        this.configuration = configuration;
        // The engine gets this context while only the configuration is set; the request-status
        // manager, backup manager, file cleaner and permissions manager are still null if the
        // engine reads them from its own constructor.
        this.engine = new N_OlapEngine(this);
        this.requestStatusManager = requestStatusManager;
        this.backupManager = backupManager;
        this.fileCleaner = fileCleaner;
        // Unlike the other services, the permissions manager cannot be supplied by the caller; it
        // is built here and exposed through getSecurityPermissionsManager.
        this.securityPermissionsManager = new N_SecurityPermissionsManager();
    }

    public OlapEngineComponentConfiguration getConfiguration() {
        return configuration;
    }

    public OlapFileCleaner getFileCleaner() {
        return fileCleaner;
    }

    public N_BackupManager getBackupManager() {
        return backupManager;
    }

    public N_RequestStatusManager getRequestStatusManager() {
        return requestStatusManager;
    }

    public N_OlapEngine getEngine() {
        return engine;
    }

    /**
     * Each listener callback below delegates straight to the permissions manager with the same
     * arguments and does no work of its own.
     */
    @Override
    public void onSchemaLoadedDone(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaLoadedDone(schemaRef);
    }

    @Override
    public void onSchemaLoaded(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaLoaded(schemaRef);
    }

    @Override
    public void onSchemaLoadedOnError(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaLoadedOnError(schemaRef);
    }

    @Override
    public void onSchemaIncrLoaded(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaIncrLoaded(schemaRef);
    }

    @Override
    public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaIncrLoadedOnError(schemaRef);
    }

    @Override
    public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaPartitionsUnloaded(schemaRef);
    }

    @Override
    public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaPartitionsLoaded(schemaRef);
    }

    @Override
    public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaPartitionsLoadedOnError(schemaRef);
    }

    @Override
    public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaScriptStatementApplied(schemaRef);
    }

    @Override
    public void onSchemaUnloaded(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaUnloaded(schemaRef);
    }

    @Override
    public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef) {
        securityPermissionsManager.onSchemaSecurityAllPermissionsRemoved(schemaRef);
    }

    /**
     * The role name and its new fact permissions are passed on as given; no check is made here.
     */
    @Override
    public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef newPerms) {
        securityPermissionsManager.onSchemaSecurityPermissionsSwitched(schemaRef, roleName, newPerms);
    }

    public N_SecurityPermissionsManager getSecurityPermissionsManager() {
        return securityPermissionsManager;
    }


}
