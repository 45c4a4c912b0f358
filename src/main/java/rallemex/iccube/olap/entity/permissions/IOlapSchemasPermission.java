/*
 * Declares the schema-level entry point: resolving one schema's permission for a request and
 * checking whether application permissions allow a schema.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.schema.OlapSchema;

public interface IOlapSchemasPermission {

  public void setAsOnTheFly(IOlapSchemasPermission onTheFlySchemasPermission);

  /**
   * The create flag is passed through to the implementation along with the request context.
   */
  public IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext context, OlapSchema schema, boolean create);

  public boolean isSchemaAuthorized(OlapRoleApplicationPermissions permissions, OlapSchema schema);
}
