/*
 * Holds a role's schema permissions after an incremental load, before they are built. It keeps
 * only the permissions in force before the load and the load info, and hands both to the earlier
 * object's two-argument increment when increment is called. isCreated reports false and
 * isIncremental reports true. Every permission query throws CdDoNotCallMeProgrammingException, so
 * no rights can be read from this object; they come only from the object that increment returns.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactNotCreatedIncrLoadPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemaNotCreatedIncrLoadPermissions extends OlapRoleSchemaPermissions {

  /**
   * Passed unchanged to previous.increment. The constructor guarantees that it reports no new
   * members.
   */
  private final OlapSchemaIncrLoadInfo incrLoadInfo;
  /**
   * Permissions from before the load. Its schema is also the one given to the superclass.
   */
  private final IOlapSchemaPermission   previous;

  public OlapRoleSchemaNotCreatedIncrLoadPermissions(IOlapSchemaPermission previous, OlapSchemaIncrLoadInfo incrLoadInfo) {
    super(previous.getSchema());
    this.previous = previous;
    this.incrLoadInfo = incrLoadInfo;
    // Only loads that add no members are accepted. A load with new members makes construction fail
    // with a RuntimeException, and the superclass has already been set up from previous by then.
    if (incrLoadInfo.hasNewMembers()) {
      throw new RuntimeException("internal error: incr. load permissions inconsistent usage (members update)");
    }
  }

  @Override
  public @Nullable S_FactPermsDef createClusterPerms() {
    // A new instance on each call, built without arguments. Neither previous nor the load info
    // goes into the cluster form.
    return new S_FactNotCreatedIncrLoadPermsDef();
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
    // The guard skips building the message string when info logging is off.
    if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
      OlapLoggers.AUTHORIZATION.info("[auth] request (incr-load) permissions for role [" + roleName + "] schema [" + this.schema.getName() + "]");
    }
    // The result comes wholly from the earlier permissions' two-argument increment and is returned
    // as is.
    return this.previous.increment(roleName, this.incrLoadInfo);
  }

  @Override
  public boolean isReadOnly() {
    // This query and every one below throw, because no rights exist here until increment has run.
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
