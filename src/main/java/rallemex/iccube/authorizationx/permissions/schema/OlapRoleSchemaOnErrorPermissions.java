/*
 * Holds a role's schema permissions that failed to build. It keeps the role name and a list of
 * errors, reports isError as true and returns the errors from getErrors. Every permission query
 * throws OlapRoleAuthorizationRuntimeException naming the schema and carrying the same errors, so
 * access to the schema is refused rather than answered. A caller with only a message string can
 * use the first constructor, which wraps it as a single UNEXPECTED_ERROR role-definition error.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactOnErrorPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemaOnErrorPermissions extends OlapRoleSchemaPermissions {

  /**
   * Read only through getRoleName. The exceptions thrown below name the schema, not the role.
   */
  private final String                         roleName;
  /**
   * The same list is returned by getErrors and attached to every thrown exception. It is stored by
   * reference, so if it is empty the exceptions carry no errors.
   */
  private final List<? extends OlapContextualError> errors;

  public OlapRoleSchemaOnErrorPermissions(String roleName, OlapSchema schema, String message) {
    // Goes through setupErrors, so the message becomes the only entry of a new list.
    this(roleName, schema, setupErrors(message));
  }

  /**
   * No check is made on the list. Whatever the caller passes is what getErrors returns and what
   * each exception carries.
   */
  public OlapRoleSchemaOnErrorPermissions(String roleName, OlapSchema schema, List<? extends OlapContextualError> errors) {
    super(schema);
    this.roleName = roleName;
    this.errors = errors;
  }

  @Override
  public @Nullable S_FactPermsDef createClusterPerms() {
    // A new S_FactOnErrorPermsDef on each call, built without arguments. Neither the role name nor
    // the errors go into the cluster form.
    return new S_FactOnErrorPermsDef();
  }

  public String getRoleName() {
    return this.roleName;
  }

  @Override
  public boolean isError() {
    // Always true here. A caller can test this and read getErrors before calling any query, since
    // each query throws.
    return true;
  }

  @Override
  public List<? extends OlapContextualError> getErrors() {
    return this.errors;
  }

  private static List<OlapContextualError> setupErrors(String message) {
    // A new mutable list with exactly one entry. The message is used as given and is not checked.
    List<OlapContextualError> errors = new ArrayList<OlapContextualError>();
    errors.add(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, message));
    return errors;
  }

  @Override
  public boolean isReadOnly() {
    // For a schema named Sales, the message reads "Access to the schema [Sales] is not authorized
    // due to invalid permissions". Every query below throws this same text with the same errors.
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public boolean isDrillthroughDenied() {
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public boolean isDimensionAuthorized(OlapDimension dimension) {
    // Dimension access is refused the same way, whatever dimension is passed.
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource) {
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public boolean isCubeAuthorized(OlapCube cube) {
    // Cube and perspective checks throw too, so no cube in the schema can be reached through this
    // object.
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspective) {
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public IOlapCubePermission getCubePermissions(OlapCube cube) {
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public OlapMemberFilter getMemberFilter() {
    // Both member filters and the fact filter throw as well, so no filter can be built from
    // invalid permissions.
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public OlapMemberFilter getInvisibleMemberFilter() {
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }

  @Override
  public OlapRoleFactFilter getFactFilter() {
    throw new OlapRoleAuthorizationRuntimeException("Access to the schema [" + this.schema.getName() + "] is not authorized due to invalid permissions",
        this.errors);
  }
}
