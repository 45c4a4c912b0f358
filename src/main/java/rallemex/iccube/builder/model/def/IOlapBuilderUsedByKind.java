/*
 * The kinds of users a definition can report through getUsedByTag.
 */
package rallemex.iccube.builder.model.def;

public enum IOlapBuilderUsedByKind {
  view,
  dimension,
  facts,
  bridge,
  colors,
  localization
}
