/*
 * Marks a role's schema permissions as not built, holding nothing but the schema given to the
 * superclass. isCreated reports false, and createClusterPerms returns an S_FactNotCreatedPermsDef.
 * Every permission query throws CdDoNotCallMeProgrammingException. Unlike the load and unload
 * variants, it has no earlier permissions or load info, and it does not override isIncremental or
 * increment, so both come from the superclass.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactNotCreatedPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemaNotCreatedPermissions extends OlapRoleSchemaPermissions {

  /**
   * Only the schema is kept: there is no role name, no earlier permissions and no load info.
   */
  public OlapRoleSchemaNotCreatedPermissions(OlapSchema schema) {
    super(schema);
  }

  @Override
  public @Nullable S_FactPermsDef createClusterPerms() {
    // A new instance on each call, built without arguments, so nothing from the schema goes into
    // the cluster form.
    return new S_FactNotCreatedPermsDef();
  }

  @Override
  public boolean isCreated() {
    // Always false. A caller can check this before using any query below, since each one throws.
    return false;
  }

  @Override
  public boolean isReadOnly() {
    // This query and every one after it throw, because this object holds no rights to answer with.
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isDrillthroughDenied() {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isDimensionAuthorized(OlapDimension dimension) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isCubeAuthorized(OlapCube cube) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspective) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public IOlapCubePermission getCubePermissions(OlapCube cube) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapMemberFilter getMemberFilter() {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapMemberFilter getInvisibleMemberFilter() {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapRoleFactFilter getFactFilter() {
    throw new CdDoNotCallMeProgrammingException();
  }
}
