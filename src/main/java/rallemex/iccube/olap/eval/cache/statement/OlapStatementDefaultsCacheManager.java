/*
 * Resolves the role's default members for a statement. On each call it reads the schema
 * permissions and the cube from the owning manager's statement context, and it keeps no results of
 * its own. When the statement has no cube, both lookups return the NONE constant without
 * consulting the permissions.
 */
package rallemex.iccube.olap.eval.cache.statement;

import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultCalcMembers;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupSurrogate;

import org.jetbrains.annotations.Nullable;

public class OlapStatementDefaultsCacheManager
{
    private final OlapStatementCacheManager owner;

    public OlapStatementDefaultsCacheManager(OlapStatementCacheManager owner)
    {
        this.owner = owner;
    }

    /**
     * Permissions are fetched before the cube check, but only a non-null cube reaches
     * getDefaultAsCalcMembers.
     */
    public OlapRoleDefaultCalcMembers getDefaultAsCalcMembersFromPermissions()
    {
        OlapMdxStatementExecutionContext sContext = owner.getStatementExecutionContext();

        IOlapSchemaPermission permissions = sContext.getSchemaPermissions();
        OlapCube cube = sContext.getNullableCube();
        if (cube == null) {
            return OlapRoleDefaultCalcMembers.NONE;
        }
        else {
            OlapRoleDefaultCalcMembers defaults = permissions.getDefaultAsCalcMembers(cube);
            return defaults;
        }
    }

    /**
     * The measure group may be null and is forwarded unchanged to permissions.getDefaults,
     * together with the cube.
     */
    public OlapRoleDefaultMembers getDefaultsFromPermissions(@Nullable OlapFactMeasureGroupSurrogate measureGroup)
    {
        OlapMdxStatementExecutionContext sContext = owner.getStatementExecutionContext();

        IOlapSchemaPermission permissions = sContext.getSchemaPermissions();
        OlapCube cube = sContext.getNullableCube();
        if (cube == null) {
            return OlapRoleDefaultMembers.NONE;
        }
        else {
            OlapRoleDefaultMembers defaults = permissions.getDefaults(cube, measureGroup);
            return defaults;
        }
    }
}
