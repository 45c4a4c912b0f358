/*
 * Describes a cache tied to one user session. It exposes the session's UUID, user and role names,
 * creation and last-use times in milliseconds, and an optional HTTP session, and it receives
 * schema event callbacks. Unlike IOlapCacheEventHandler, most of these callbacks take no request
 * context. Only onSchemaIncrLoaded and onSecurityPermissionsSwitched receive one.
 */
package rallemex.iccube.olap.eval.cache;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import jakarta.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public interface IOlapSessionCacheManager
{
    String getUUID();

    String getUserName();

    String getUserRoleName();

    long getCreateTimestampMS();

    long getLastUsedTimestampMS();

    /**
     * Nullable, so callers must handle a session manager that has no HTTP session attached.
     */
    @Nullable
    HttpSession getHttpSession();

    void onDestroyed();

    void onSchemaLoadedOnError(OlapSchema schema);

    void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

    void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

    void onSchemaPartitionsLoadError(OlapSchema schema);

    void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

    void onSchemaIncrLoadedOnError(OlapSchema schema);

    void onSchemaUnloaded(OlapSchema schema);

    void onScriptStatementApplied(OlapSchema schema, OlapScriptInformation information);

    void onSecurityAllPermissionsRemoved(OlapSchema schema);

    /**
     * Receives a single nullable permission set, with no sid and no previous permissions, unlike
     * the handler-level callback.
     */
    void onSecurityPermissionsSwitched(OlapEngineRequestContext requestContext, OlapSchema schema, @Nullable IOlapSchemaPermission permissions);
}
