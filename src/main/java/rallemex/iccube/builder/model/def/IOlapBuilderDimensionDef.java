/*
 * Describes a dimension in the builder model: its id and name, its hierarchies of type T with
 * lookups by name or UUID, the table or view that supplies its members, its fact-indexing columns,
 * and the builder that turns it into an OlapDimension. Several answers come from default methods:
 * the used-by tag, the UUID lookup and the defined table id, which are built on the abstract
 * getters. Others are fixed answers that implementations override only when they differ: no
 * tooltip, no hierarchy wizard and no locale.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.type.MembersBehavior;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.builder.ux.meta.hierarchy.wizard.UxBuilderCreateHierarchyWizard;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderDimensionDef<T extends IOlapBuilderHierarchyDef> extends IOlapBuilderNamedDef, IOlapBuilderUsedByDef, IOlapBuilderUuidDef, IOlapBuilderReferenceContainer, IOlapBuilderValidationEnabled<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<T>> {

  /**
   * Fixed tag that files this definition under dimensions wherever used-by kinds are grouped.
   */
  default IOlapBuilderUsedByKind getUsedByTag() {
    return IOlapBuilderUsedByKind.dimension;
  }

  String getId();

  String resetId();

  void setName(String name);

  @Nullable String getUnknownMemberName();

  boolean isFactIndexing();

  boolean isIndexingByRange();

  boolean isTimeDimension();

  boolean isDefaultTimeDimension();

  boolean withCreateHierarchy();

  IOlapBuilderHierarchyDef createEmptyHierarchy();

  List<T> getHierarchies();

  List<String> getHierarchyNames();

  @Nullable IOlapBuilderHierarchyDef getHierarchy(String name);

  @Nullable
  default IOlapBuilderHierarchyDef getHierarchyByUUID(String uuid) {
    List<? extends IOlapBuilderHierarchyDef> hierarchies = this.getHierarchies();
    if (hierarchies != null) {
      for (IOlapBuilderHierarchyDef hierarchy : hierarchies) {
        if (hierarchy.getUUID().equals(uuid)) {
          return hierarchy;
        }
      }
    }
    return null;
  }

  void addHierarchyForUX(IOlapBuilderHierarchyDef hierarchy);

  boolean orderHierarchies(List<String> hierarchyNames);

  @Nullable T getDefaultHierarchy();

  T getValidatedDefaultHierarchy();

  @Nullable String getDataTableId();

  /**
   * Simply forwards to getDataTableId(), so it is null whenever that is; an implementation may
   * override it to report a different table id.
   */
  default String getDefinedTableId() {
    return this.getDataTableId();
  }

  IOlapBuilderTabularDataDef getDataView();

  /**
   * Resolves the view from the given map of data tables instead of from the dimension's own state;
   * the result may be null.
   */
  @Nullable IOlapBuilderTabularDataDef getDataView(Map<String, IOlapBuilderDataTableDef> dataTables);

  @Nullable IOlapBuilderDataTableDef getInternalCreatedDataTable();

  BaseDimensionBuilder createBuilder(OlapBuilderContext context, OlapDimension dimension);

  void solveReference(OlapBuilderReferenceSolver solver, @Nullable IOlapBuilderTabularDataDef tabularData);

  List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies();

  List<OlapBuilderDataColumnRef> getAllFactIndexingColumns();

  boolean changesOnIncrementalLoad();

  boolean getAlwaysVisibleReporting();

  MembersUpperLowerStrategyType getMembersUpperLowerCaseStrategy();

  @Nullable MembersBehavior getMembersBehavior();

  /**
   * Null by default, meaning no tooltip text unless an implementation supplies one.
   */
  default String getTooltipForUx() {
    return null;
  }

  @Nullable
  default UxBuilderCreateHierarchyWizard setupCreateHierarchyWizard() {
    return null;
  }

  List<IOlapBuilderAttributeDef> getAttributes();

  @Nullable
  default Locale getLocale() {
    return null;
  }
}
