package rallemex.iccube.builder.model.def;

import org.jetbrains.annotations.Nullable;

/**
 * Colors definition at schema level, read from a table or view; a schema has a single one (see
 * getColors).
 */
public interface IOlapBuilderColorsDef extends IOlapBuilderNamedDef, IOlapBuilderUsedByDef, IOlapBuilderReferenceContainer, IOlapBuilderValidationEnabled<IOlapBuilderSchemaDef, IOlapBuilderColorsDef> {

  /**
   * Tag under which the users of the colors definition are reported.
   */
  default IOlapBuilderUsedByKind getUsedByTag() {
    return IOlapBuilderUsedByKind.colors;
  }

  /**
   * The name is fixed, so every colors definition carries the same name.
   */
  default String getName() {
    return "colors";
  }

  boolean isActivated();

  boolean isEnabled();

  /**
   * Null when no table is set.
   */
  @Nullable String getDataTableId();

  IOlapBuilderTabularDataDef getDataView();
}
