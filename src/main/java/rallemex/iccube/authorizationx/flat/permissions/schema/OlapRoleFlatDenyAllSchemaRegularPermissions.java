/*
 * Schema permissions that deny everything to a role. Every dimension, cube, perspective and
 * reporting data source is reported unauthorized, access is read-only and drillthrough is denied.
 * Asking for dimension or cube permissions throws rather than returning a restrictive object, so
 * callers must run the matching authorization check first. Each increment variant ignores the role
 * name and the load information and returns a fresh deny-all instance for the same schema.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleEmptyFactFilter;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapEmptyMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapEmptyTupleFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatDenyAllSchemaRegularPermissions extends OlapRoleSchemaPermissions {
  private final OlapMemberFilter memberFilter;
  private final OlapTupleFilter tupleFilter;
  private final OlapRoleFactFilter factsFilter;

  public OlapRoleFlatDenyAllSchemaRegularPermissions(OlapSchema schema) {
    super(schema);
    // Built once here and returned by every member-filter getter, so the same empty filter also
    // serves as the invisible-member filter.
    this.memberFilter = new OlapEmptyMemberFilter();
    this.tupleFilter = new OlapEmptyTupleFilter();
    // The fact filter is bound to the schema name, the same name used in this class's exception
    // messages.
    this.factsFilter = new OlapRoleEmptyFactFilter(schema.getName());
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public boolean isDrillthroughDenied() {
    return true;
  }

  @Override
  public boolean isDimensionAuthorized(OlapDimension dimension) {
    return false;
  }

  @Override
  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
    // Throws for any dimension passed in, since isDimensionAuthorized is false for all of them.
    throw new OlapRoleAuthorizationRuntimeException( //
      "The dimension [" + ONames.name4Log(dimension) + "] in schema [" + schema.getName() + "] is not authorized");
  }

  @Nullable
  @Override
  public OlapMemberFilter getMemberFilter() {
    return memberFilter;
  }

  @Nullable
  @Override
  public OlapTupleFilter getMemberTupleFilter() {
    return tupleFilter;
  }

  @Override
  public OlapMemberFilter getInvisibleMemberFilter() {
    return memberFilter;
  }

  @Override
  public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource) {
    return false;
  }

  @Override
  public boolean isCubeAuthorized(OlapCube cube) {
    return false;
  }

  @Override
  public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspectiveCube) {
    return false;
  }

  @Override
  public IOlapCubePermission getCubePermissions(OlapCube cube) {
    throw new OlapRoleAuthorizationRuntimeException( //
      "The cube [" + ONames.name4Log(cube) + "] in schema [" + schema.getName() + "] is not authorized");
  }

  @Nullable
  @Override
  public OlapRoleFactFilter getFactFilter() {
    return factsFilter;
  }

  @Override
  public final IOlapSchemaPermission increment(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo) {
    // Nothing carries over from this instance: the incremental load info is ignored, and the new
    // object denies everything exactly as this one does.
    return new OlapRoleFlatDenyAllSchemaRegularPermissions(schema);
  }

  @Override
  public IOlapSchemaPermission increment(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    // Partition load and unload increments behave like the incremental one above and return a
    // fresh deny-all object.
    return new OlapRoleFlatDenyAllSchemaRegularPermissions(schema);
  }

  @Override
  public IOlapSchemaPermission increment(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    return new OlapRoleFlatDenyAllSchemaRegularPermissions(schema);
  }
}
