/*
 * Holds a role's schema permissions after partitions are loaded, before they are built. It keeps
 * the permissions in force before the load and the partition info, and hands both to the earlier
 * object's two-argument increment when increment is called. isCreated reports false and
 * isIncremental reports true. Every permission query throws CdDoNotCallMeProgrammingException, so
 * rights are read only from the object that increment returns.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactNotCreatedLoadPartitionPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemaNotCreatedLoadPartitionsPermissions extends OlapRoleSchemaPermissions {

  /**
   * Passed unchanged to previous.increment. Unlike the incremental-load variant, no check is made
   * on it.
   */
  private final OlapSchemaLoadPartitionsInfo loadPartitionsInfo;
  /**
   * Permissions from before the partitions were loaded. Its schema is also the one given to the
   * superclass.
   */
  private final IOlapSchemaPermission        previous;

  public OlapRoleSchemaNotCreatedLoadPartitionsPermissions(IOlapSchemaPermission previous, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    super(previous.getSchema());
    this.previous = previous;
    // The info is stored without any check, so every load-partitions info is accepted.
    this.loadPartitionsInfo = loadPartitionsInfo;
  }

  @Override
  public @Nullable S_FactPermsDef createClusterPerms() {
    // A new S_FactNotCreatedLoadPartitionPermsDef on each call, built without arguments. Neither
    // the earlier permissions nor the partition info goes into it.
    return new S_FactNotCreatedLoadPartitionPermsDef();
  }

  @Override
  public boolean isCreated() {
    return false;
  }

  @Override
  public boolean isIncremental() {
    return true;
  }

  @Override
  public IOlapSchemaPermission increment(String roleName) {
    // The guard skips the string concatenation when info logging is off.
    if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
      OlapLoggers.AUTHORIZATION.info("[auth] request (load-partitions) permissions for role [" + roleName + "] schema [" + this.schema.getName() + "]");
    }
    // The new permissions come only from the earlier object's increment overload that takes the
    // partition info. This object adds nothing of its own.
    return this.previous.increment(roleName, this.loadPartitionsInfo);
  }

  @Override
  public boolean isReadOnly() {
    // This query and each one below throw, because no rights exist until increment has produced
    // the built permissions.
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
