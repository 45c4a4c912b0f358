/*
 * Base for the builder command helpers. It keeps the request context and the engine component
 * taken from it, and it looks up schemas by name with the context's permissions elevated for
 * builder work. Subclasses use getRequestUuid when reporting request errors.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSchemaHelper {

  protected final OlapEngineRequestContext olapEngineRequestContext;
  protected final OlapEngineComponent olapEngine;

  public OlapSchemaHelper(OlapEngineRequestContext olapEngineRequestContext) {
    this.olapEngineRequestContext = olapEngineRequestContext;
    this.olapEngine = olapEngineRequestContext.getOlapEngineComponent();
  }

  protected M_LocalCluster getCluster() {
    return olapEngineRequestContext.getCluster();
  }

  protected String getRequestUuid() {
    return olapEngineRequestContext.getRequestClientUUID();
  }

  /**
   * The engine is asked for the schema in the given access mode using the elevated schema
   * permissions; the result may be null.
   */
  @Nullable
  protected OlapSchema getSchema(IcCubeSchemaAccessLockMode mode, String name) {
    OlapRolePermissions elevated = olapEngineRequestContext.elevateForBuilderPermissions();
    return olapEngine.getAuthorizedSchema(
        olapEngineRequestContext, elevated.getSchemasPermissions(), mode, name);
  }

  /**
   * Turns a missing schema into an internal-error RuntimeException, so callers never receive null.
   */
  protected OlapSchema getExistingSchemaForRead(String name) {
    OlapSchema schema = getSchema(IcCubeSchemaAccessLockMode.READ, name);
    if (schema == null) {
      throw new RuntimeException("internal error: missing schema (" + name + ")");
    }
    return schema;
  }
}
