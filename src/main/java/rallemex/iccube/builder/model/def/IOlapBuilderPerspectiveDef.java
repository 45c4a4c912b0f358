/*
 * A named perspective over a cube, identified by cube id, with a definition string and a way to
 * produce the matching OLAP cube from a schema.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderPerspectiveDef<T extends IOlapBuilderPerspectiveDef> extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled<IOlapBuilderSchemaDef, T>, IOlapBuilderReferenceContainer {
  
  void setName(String newName);

  @Nullable String getDescription();

  boolean isDefault();

  @Nullable String getCubeId();

  @Nullable IOlapBuilderCubeDef getCube();
  
  String getDefinition();

  /**
   * Null when no cube is produced, so callers must handle that case.
   */
  @Nullable OlapRegularCube getOlapCube(OlapNameContext nameCxt, OlapSchema olapSchema);
}
