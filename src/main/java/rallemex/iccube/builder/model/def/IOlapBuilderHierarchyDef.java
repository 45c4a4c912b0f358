/*
 * Describes one hierarchy within a dimension: its name and UUID, default-hierarchy and all-member
 * settings, its levels, and the builder that turns it into dimension members. Levels are edited
 * through the UX methods: add, remove, reorder by a list of UUIDs, and move a level up or down.
 * getLevels returns them as IOlapBuilderHierarchyLevelDef, while getLevelsForUX returns the wider
 * base level type. The tuple dimensionality index is mutable state, read and written through a
 * paired getter and setter.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.hierarchy.IOlapBuilderBaseHierarchyLevelDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderExcelTimeLineSupport;
import rallemex.iccube.builder.model.validation.OlapBuilderHierarchyValidator;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderHierarchyDef extends IOlapBuilderNamedDef, IOlapBuilderUuidDef, IOlapBuilderReferenceContainer, IOlapBuilderValidationEnabled<IOlapBuilderDimensionDef, IOlapBuilderHierarchyDef> {

  void resetUUID();

  void setName(String name);

  void setAsDefault();

  boolean isDefault();

  boolean isParentChild();

  boolean isTimeWizard();

  @Nullable OlapBuilderExcelTimeLineSupport getExcelTimeLineSupport();

  @Nullable
  default Locale getLocale() {
    return null;
  }

  List<IOlapBuilderPropertyDef> getPropertiesForBuilder(String memberName);

  @Nullable String getDefaultMemberName();

  boolean hasAll();

  @Nullable String getAllLevelName();

  @Nullable String getAllMemberName();

  boolean withCreateLevel();

  IOlapBuilderBaseHierarchyLevelDef createEmptyLevel();

  List<IOlapBuilderHierarchyLevelDef> getLevels();

  List<? extends IOlapBuilderBaseHierarchyLevelDef> getLevelsForUX();

  @Nullable IOlapBuilderBaseHierarchyLevelDef getLevelByUUIDForUX(String uuid);

  @Nullable IOlapBuilderBaseHierarchyLevelDef getLevelForUX(String uuid);

  void addLevelForUX(IOlapBuilderBaseHierarchyLevelDef levelDef);

  void removeLevelForUX(IOlapBuilderBaseHierarchyLevelDef levelDef);

  /**
   * Takes the desired level order as level UUIDs rather than names or level objects.
   */
  boolean orderLevels(List<String> sortedUuids);

  void moveLevelUp(IOlapBuilderBaseHierarchyLevelDef level);

  void moveLevelDown(IOlapBuilderBaseHierarchyLevelDef level);

  IOlapBuilderDimensionListener createBuilder(OlapBuilderContext builderContext, OlapDimension dimension);

  /**
   * Receives the tabular data the hierarchy's column references are resolved against; unlike the
   * inherited signature, it is not marked nullable here.
   */
  void solveReference(OlapBuilderReferenceSolver solver, IOlapBuilderTabularDataDef dataTable);

  boolean mightBeIndexingByOneLevel();

  List<OlapBuilderDataColumnRef> getAllFactIndexingColumns();

  @Override
  OlapBuilderHierarchyValidator getValidator();

  boolean aggrFactOnAncestor();

  int getTupleDimensionalityIndex();

  void setTupleDimensionalityIndex(int i);

  @Nullable String getFolderName();

  /**
   * False by default; only implementations that are attribute hierarchies override it to true.
   */
  default boolean isAttributeHierarchy() {
    return false;
  }

  String getCaption();
}
