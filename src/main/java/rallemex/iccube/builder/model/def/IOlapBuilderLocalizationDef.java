/*
 * The schema's localization settings, read from a data table or view, with a fixed name and a
 * localization used-by tag.
 */
package rallemex.iccube.builder.model.def;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderLocalizationDef extends IOlapBuilderNamedDef, IOlapBuilderUsedByDef, IOlapBuilderReferenceContainer, IOlapBuilderValidationEnabled<IOlapBuilderSchemaDef, IOlapBuilderLocalizationDef> {

  default IOlapBuilderUsedByKind getUsedByTag() {
    return IOlapBuilderUsedByKind.localization;
  }

  /**
   * Constant name, so every implementation reports "localization" unless it overrides this.
   */
  default String getName() {
    return "localization";
  }

  boolean isActivated();

  boolean isEnabled();

  @Nullable String getDataTableId();

  IOlapBuilderTabularDataDef getDataView();
}
