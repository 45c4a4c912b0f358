/*
 * Base facts contract bound to a cube parent, with a required measure group name.
 */
package rallemex.iccube.builder.model.def;

public interface IOlapBuilderFactsDef extends IOlapBuilderBaseFactsDef<IOlapBuilderCubeDef, IOlapBuilderFactsDef> {

  @Override
  String getMeasureGroupName();
}
