/*
 * A named definition that reports through getUsedByTag what kind of object uses it.
 */
package rallemex.iccube.builder.model.def;

public interface IOlapBuilderUsedByDef extends IOlapBuilderNamedDef {
  IOlapBuilderUsedByKind getUsedByTag();
}
