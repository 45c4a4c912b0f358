/*
 * Declares the callbacks a cache receives as a schema changes. These cover full and incremental
 * loads and their failures, applied script statements, unloads, partition loads and unloads, and
 * security permission changes. Each callback gets the request context and the schema concerned.
 * Incremental loads, partition changes and script statements also receive an info object that
 * describes the change.
 */
package rallemex.iccube.olap.eval.cache;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public interface IOlapCacheEventHandler
{
    /**
     * Both onSchemaLoadedDone and onSchemaLoaded report a completed load. This interface does not
     * fix the order in which they are called.
     */
    void onSchemaLoadedDone(OlapEngineRequestContext requestContext, OlapSchema schema);

    void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema);

    void onSchemaLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

    void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

    void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

    void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information);

    void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema);

    void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

    /**
     * No info object accompanies a partition load error, only the schema.
     */
    void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

    void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema);

    void onSchemaSecurityAllPermissionsRemoved(OlapEngineRequestContext requestContext, OlapSchema schema);

    /**
     * sid names whose permissions changed. newPermissions is always given, but prevPermissions is
     * nullable and must be checked before use.
     */
    void onSchemaSecurityPermissionsSwitched(OlapEngineRequestContext requestContext, OlapSchema schema,
                                             String sid, IOlapSchemaPermission newPermissions, @Nullable IOlapSchemaPermission prevPermissions);
}
