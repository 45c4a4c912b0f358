/*
 * Wraps a role's schema permissions with an optional default perspective. Cube and dimension
 * permission lookups pick a perspective for each cube: the cube's own one, else the default. When
 * there is none, or it is empty, the plain role permissions are returned instead. Results are
 * cached in concurrent maps with a locked re-check on a miss. Most other queries pass straight to
 * the wrapped permissions. The cluster and incremental operations throw a RuntimeException.
 */
package rallemex.iccube.olap.goodies.perspective.permissions;

import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.OlapBaseSchemaPermission;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveSchemaPermission extends OlapBaseSchemaPermission {
    private final IOlapSchemaPermission permissions;
    private final OlapPerspective defaultPerspective;
    /**
     * Cube permissions are keyed by the regular cube, while dimension permissions are keyed by the
     * cube exactly as the caller passed it.
     */
    private final Map<OlapCube, IOlapCubePermission> cubePermissions = new ConcurrentHashMap<OlapCube, IOlapCubePermission>();
    private final Map<OlapCube, IOlapDimensionsPermission> dimPermissions = new ConcurrentHashMap<OlapCube, IOlapDimensionsPermission>();
    /**
     * Answer for the null cube, fixed at construction.
     */
    private final IOlapDimensionsPermission cubelessDimensionsPermissions;

    public OlapPerspectiveSchemaPermission(final OlapSchema schema, final IOlapSchemaPermission permissions,
                                           final OlapPerspective defaultPerspective) {
        super(schema);

        this.permissions = permissions;
        this.defaultPerspective = defaultPerspective;
        // With no default perspective the role's own cubeless permissions are used. Otherwise they
        // are wrapped by the default perspective.
        this.cubelessDimensionsPermissions = defaultPerspective == null ?
                permissions.getDimensionsPermissions(null) :
                new OlapPerspectiveDimensionsPermission(permissions, defaultPerspective); 
    }

    @Override
    public IOlapSchemaPermission security() {
        return this.permissions;
    }

    @Nullable
    @Override
    public S_FactPermsDef createClusterPerms() {
        // Always throws; this wrapper never produces cluster permissions.
        throw new RuntimeException("internal error: inconsistent perspective permissions usage");
    }

    /**
     * Final, so subclasses keep the base class notion of equality; hashCode is kept in step the
     * same way.
     */
    @Override
    public final boolean equals(final Object obj) {
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    /**
     * Always reported as created, not incremental and free of errors, because nothing is loaded
     * here.
     */
    @Override
    public boolean isCreated() {
        return true;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    /**
     * Every increment overload throws a RuntimeException instead of returning a new permission.
     */
    @Override
    public IOlapSchemaPermission increment(final String name) {
        throw new RuntimeException("internal error: incremental perspective permissions usage inconsistency");
    }

    @Override
    public IOlapSchemaPermission increment(final String roleName, final OlapSchemaIncrLoadInfo incrLoadInfo) {
        throw new RuntimeException("internal error: incremental (incr-load) perspective permissions usage inconsistency");
    }

    @Override
    public IOlapSchemaPermission increment(final String roleName, final OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        throw new RuntimeException("internal error: incremental (load-partitions) perspective permissions usage inconsistency");
    }

    @Override
    public IOlapSchemaPermission increment(final String roleName, final OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        throw new RuntimeException("internal error: incremental (unload-partitions) perspective permissions usage inconsistency");
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public List<? extends OlapContextualError> getErrors() {
        return Collections.emptyList();
    }

    @Override
    public OlapSchema getSchema() {
        return this.schema;
    }

    @Override
    public boolean isReadOnly() {
        return this.permissions.isReadOnly();
    }

    @Override
    public boolean isDrillthroughDenied() {
        return this.permissions.isDrillthroughDenied();
    }

    @Override
    public boolean isSetAuthorized(String namedSet) {
        return this.permissions.isSetAuthorized(namedSet);
    }

    @Override
    public boolean isReportingDataSourceAuthorized(final OlapBuilderBaseDataSource dataSource) {
        return this.permissions.isReportingDataSourceAuthorized(dataSource);
    }

    @Override
    public boolean isCubeAuthorized(final OlapCube cube) {
        // A null default perspective puts no limit on cubes. Only the default perspective is
        // checked here, not a perspective set on the cube itself.
        return (this.defaultPerspective == null || this.defaultPerspective.isCubeVisible(cube)) &&
                this.permissions.isCubeAuthorized(cube);
    }

    @Override
    public boolean isPerspectiveAuthorized(final OlapPerspectiveCube perspective) {
        return this.permissions.isPerspectiveAuthorized(perspective);
    }

    @Override
    public IOlapCubePermission getCubePermissions(final OlapCube olapCube) {
        // Mapping every cube to its regular cube means all cubes that share one regular cube share
        // a single cache entry.
        OlapRegularCube regularCube = olapCube.getRegularCube();
        return this.doGetCubePermissions(regularCube);
    }

    private IOlapCubePermission doGetCubePermissions(final OlapRegularCube regularCube) {
        // Lock-free fast path; the synchronized method handles the miss.
        IOlapCubePermission cubePermission = this.cubePermissions.get(regularCube);
        if (cubePermission == null) cubePermission = this.createCubePermissions(regularCube);
        return cubePermission;
    }

    private synchronized IOlapCubePermission createCubePermissions(final OlapRegularCube regularCube) {
        // Checking again under the lock means concurrent misses for one cube build and store a
        // single permission.
        IOlapCubePermission perms = this.cubePermissions.get(regularCube);
        if (perms != null) return perms;

        OlapPerspective perspective = regularCube.getPerspective();
        // The cube's own perspective takes precedence over the default. Example: no cube
        // perspective and default P gives P; cube perspective Q gives Q whatever the default is.
        OlapPerspective appliedPerspective = perspective == null ? this.defaultPerspective : perspective;

        IOlapCubePermission cubePermission;
        // When no perspective applies, or the applied one is empty, the role's own cube
        // permissions are cached unwrapped.
        if ((appliedPerspective == null) || appliedPerspective.isEmpty()) {
            cubePermission = this.permissions.getCubePermissions(regularCube);
        } else {
            cubePermission = new OlapPerspectiveCubePermission(this.permissions, appliedPerspective, regularCube);
        }
        this.cubePermissions.put(regularCube, cubePermission);

        return cubePermission;
    }

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions(@Nullable final OlapCube cube) {
        // A null cube always gets the cubeless permissions built in the constructor, and the cache
        // is not touched.
        if (cube == null) return this.cubelessDimensionsPermissions;

        IOlapDimensionsPermission dimensionsPermission = this.dimPermissions.get(cube);
        if (dimensionsPermission == null) dimensionsPermission = this.createDimPermissions(cube);

        return dimensionsPermission;
    }

    private synchronized IOlapDimensionsPermission createDimPermissions(final OlapCube olapCube) {
        IOlapDimensionsPermission perms = this.dimPermissions.get(olapCube);
        // Checking again under the lock means concurrent misses for one cube build a single entry.
        if (perms != null) return perms;

        // Read from the cube as passed, with no mapping to the regular cube.
        OlapPerspective perspective = olapCube.getPerspective();
        OlapPerspective appliedPerspective = perspective == null ? this.defaultPerspective : perspective;

        IOlapDimensionsPermission cubePermission;
        // Without an applied perspective, the role's permissions for this specific cube are used.
        // The wrapper in the other branch is not given the cube and reads the role's cubeless
        // dimension permissions.
        if ((appliedPerspective == null) || appliedPerspective.isEmpty()) {
            cubePermission = this.permissions.getDimensionsPermissions(olapCube);
        } else {
            cubePermission = new OlapPerspectiveDimensionsPermission(this.permissions, appliedPerspective);
        }
        this.dimPermissions.put(olapCube, cubePermission);

        return cubePermission;
    }

    @Override
    public OlapRoleFactFilter getFactFilter() {
        return this.permissions.getFactFilter();
    }
}
