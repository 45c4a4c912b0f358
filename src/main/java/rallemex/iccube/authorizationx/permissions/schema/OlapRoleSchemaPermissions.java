/*
 * Base for one role's permissions on a single schema, which also serves as its own dimension
 * permissions, so both security() and getDimensionsPermissions() hand back this same object.
 * Subclasses decide which cubes, dimensions, data sources and members are visible, and they supply
 * the fact filter. This class turns that filter into a cluster permission definition and fixes
 * everything else to defaults: writable, drillthrough allowed, no errors, every named set
 * authorized and no perspective authorized. Instances are not incremental, so each increment
 * variant throws unless a subclass overrides it.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactFullControlPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.OlapBaseSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRoleSchemaPermissions extends OlapBaseSchemaPermission implements IOlapDimensionsPermission {
    public OlapRoleSchemaPermissions(OlapSchema schema) {
        super(schema);
    }

    @Override
    public IOlapSchemaPermission security() {
        return this;
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        OlapRoleFactFilter filter = getFactFilter();
        // A null fact filter means the role puts no restriction on facts, so the cluster gets a
        // full-control definition. Otherwise the filter builds its own schema-security definition.
        if (filter == null) {
            return new S_FactFullControlPermsDef();
        } else {
            S_FactPermsDef perms = filter.createClusterSchemaSecurityPermsDef();
            return perms;
        }
    }

    @Override
    public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspective) {
        // Refuses every perspective at this level; a subclass can override this to allow some.
        return false;
    }

    /**
     * Both equals and hashCode are final and delegate to the base class, so no subclass can make
     * the two disagree.
     */
    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public OlapSchema getSchema() {
        return schema;
    }

    public String getSchemaName() {
        return schema.getName();
    }

    @Override
    public boolean isCreated() {
        // Always true here; these permissions are treated as already built.
        return true;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public IOlapSchemaPermission increment(String roleName) {
        throw new RuntimeException("internal error: incremental permissions [" + roleName + "] usage inconsistency (1)");
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo) {
        throw new RuntimeException("internal error: incremental (incr-load) permissions [" + roleName + "] usage inconsistency (2)");
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        throw new RuntimeException("internal error: incremental (load-partitions) permissions [" + roleName + "] usage inconsistency (2)");
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        throw new RuntimeException("internal error: incremental (unload-partitions) permissions [" + roleName + "] usage inconsistency (2)");
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isDrillthroughDenied() {
        return false;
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
    public boolean isSetAuthorized(String namedSet) {
        return true;
    }

    @Override
    public abstract boolean isDimensionAuthorized(OlapDimension dimension);

    @Override
    public abstract IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension);

    @Override
    public abstract boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource);

    @Override
    public abstract boolean isCubeAuthorized(OlapCube cube);

    @Override
    public abstract IOlapCubePermission getCubePermissions(OlapCube cube);

    /**
     * May return null, and callers must handle the case where there is no member filter.
     */
    @Override
    public abstract @Nullable OlapMemberFilter getMemberFilter();

    @Override
    public abstract OlapMemberFilter getInvisibleMemberFilter();

    @Override
    public OlapNameContext getNamingContext(OlapRequestNamesContext nameContext) {
        return nameContext;
    }

    /**
     * Null means facts are unrestricted, which createClusterPerms turns into a full-control
     * definition.
     */
    @Override
    public abstract @Nullable OlapRoleFactFilter getFactFilter();

    @Override
    public String toString() {
        return schema.getName();
    }

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions(@Nullable OlapCube cube) {
        return this;
    }
}
