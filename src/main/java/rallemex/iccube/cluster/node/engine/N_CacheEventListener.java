/*
 * Lists the schema notifications a node reacts to. M_LocalCluster forwards each of them to its
 * engine under the same name, along with onSchemaLoadedOnErrorCleanup and the two start phases,
 * which this interface does not declare.
 */
package rallemex.iccube.cluster.node.engine;

import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;

/**
 * Schema life-cycle events sent by the master to the node side.
 */
public interface N_CacheEventListener {

    void onSchemaLoadedDone(S_SchemaRef schemaRef);

    void onSchemaLoaded(S_SchemaRef schemaRef);

    void onSchemaLoadedOnError(S_SchemaRef schemaRef);

    void onSchemaIncrLoaded(S_SchemaRef schemaRef);

    void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef);

    void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef);

    void onSchemaPartitionsLoaded(S_SchemaRef schemaRef);

    void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef);

    void onSchemaScriptStatementApplied(S_SchemaRef schemaRef);

    void onSchemaUnloaded(S_SchemaRef schemaRef);

    void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef);

    /**
     * The only event carrying more than the schema ref: the role whose permissions change and its
     * new fact permissions.
     */
    void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef newPerms);
}
