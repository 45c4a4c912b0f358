package rallemex.iccube.builder.model.def;

import rallemex.common.math.CdSortingGraph;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * View computed from other tables or views of the schema; VIEW is the concrete view type so that
 * validation and actions are bound to it.
 */
public interface IOlapBuilderDataViewDef<VIEW extends IOlapBuilderDataViewDef> extends IOlapBuilderTabularDataDef, IOlapBuilderValidationEnabled<IOlapBuilderSchemaDef, VIEW> {

  @Override
  default boolean isView() {
    // Views always answer true; tables answer false by default.
    return true;
  }

  void setName(String name);

  /**
   * Null when the rows are processed with the default policy.
   */
  @Nullable OlapBuilderSchedulingPolicy schedulingPolicy();

  /**
   * Ids of the tables or views read by this view.
   */
  List<String> getInternalTabularDataIds();

  /**
   * Checks the direct underlying tables and views only.
   */
  boolean hasDirectUnderlying(String id);

  // Reference solving, once the underlying tables are solved.

  void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver);

  void setupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector);

  boolean isColumnsSetup();

  /**
   * The graph receives this view so that tabular data can be sorted by what it reads.
   */
  void onReferenceSolved(OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph);

  void onReferenceSolvedFinished(OlapBuilderErrorManager errorManager);

  // UX

  /**
   * Runs the action of the given class on this view; the result may be a new view replacing it.
   */
  IOlapBuilderDataViewDef<VIEW> executeAction(OlapEngineRequestContext context, IOlapBuilderSchemaDef schemaDef, String clazz, String name);

  /**
   * Null when there is no help page for this view type.
   */
  @Nullable
  default String getHelpUrl() {
    // No help page by default.
    return null;
  }

  /**
   * View replacing this one once read from XML (an old definition kept under a newer type).
   */
  default IOlapBuilderDataViewDef tranformAfterUnMarshall() {
    // By default the view is kept as read.
    return this;
  }
}
