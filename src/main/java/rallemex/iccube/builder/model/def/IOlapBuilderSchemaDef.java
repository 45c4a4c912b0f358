/*
 * The root schema definition: its name, description and group, the file it was read from, and
 * flags for loading, cleanup and storage. It also holds the lists of data sources, views,
 * dimensions, cubes and perspectives, along with the script, localization, colors, locales and
 * member case strategy.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderDataSourceDateTimeFormatKind;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Other definitions name a specific parent type for validation, whereas the schema names the raw
 * IOlapBuilderValidationEnabled type.
 */
public interface IOlapBuilderSchemaDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled<IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> {

  String getName();

  String getDescription();

  String getGroup();
  /**
   * File the schema definition was read from, if any.
   */
  @Nullable File getXmlFile();

  boolean autoCleanUpTableColumns();

  boolean acceptSpaceAsMemberName();

  boolean activateIncrementalLoad();

  boolean useFactPartitioning();

  OlapBuilderStoragePolicy getStoragePolicy();

  boolean isCacheTable();

  List<IOlapBuilderDataSource> getDataSources();

  List<IOlapBuilderDataViewDef> getViews();

  List<IOlapBuilderDimensionDef> getDimensions();

  IOlapBuilderScriptDef getScript();

  List<IOlapBuilderCubeDef> getCubes();

  /**
   * Finds the cube for a facts definition, giving null when there is none.
   */
  @Nullable IOlapBuilderCubeDef getCube(IOlapBuilderBaseFactsDef tt);

  List<IOlapBuilderPerspectiveDef> getPerspectives();

  IOlapBuilderLocalizationDef getLocalization();

  IOlapBuilderColorsDef getColors();

  @Nullable Locale getLocaleForStringCompare();

  @Nullable Locale getSchemaLocalizationFallbackLocale();

  MembersUpperLowerStrategyType membersUpperLowerCaseStrategy();

  OlapBuilderDataSourceDateTimeFormatKind getDataSourceDateTimeFormatKind();
}
