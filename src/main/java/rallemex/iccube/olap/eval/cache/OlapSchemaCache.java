/*
 * Ties a cache handler to one schema and implements every IOlapCacheEventHandler callback as an
 * empty method. None of the load, unload, partition, script or security events changes any state
 * here. The stored schema is used only to report its name.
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

public class OlapSchemaCache implements IOlapCacheEventHandler
{
    /**
     * Set at construction and never reassigned. Each callback's schema parameter shadows this
     * field, so inside a callback the name refers to the argument, not the stored schema.
     */
    private final OlapSchema schema;

    public OlapSchemaCache(OlapSchema schema)
    {
        this.schema = schema;
    }

    public String getSchemaName()
    {
        return schema.getName();
    }

    /**
     * Does nothing, like every callback in this class. A subclass can override any of them
     * individually because the class is not final.
     */
    @Override
    public void onSchemaLoadedDone(OlapEngineRequestContext requestContext, OlapSchema schema)
    {
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema)
    {
    }

    @Override
    public void onSchemaLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
    {
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo)
    {
    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
    {
    }

    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information)
    {
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema)
    {
    }

    /**
     * Ignores both the unload info and the schema passed in.
     */
    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
    {
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
    {
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema)
    {
    }

    @Override
    public void onSchemaSecurityAllPermissionsRemoved(OlapEngineRequestContext requestContext, OlapSchema schema)
    {
    }

    /**
     * Ignores the sid and both permission sets, including a null prevPermissions.
     */
    @Override
    public void onSchemaSecurityPermissionsSwitched(OlapEngineRequestContext requestContext, OlapSchema schema,
            String sid, IOlapSchemaPermission newPermissions, @Nullable IOlapSchemaPermission prevPermissions)
    {
    }
}
