/*
 * Describes a table or view that feeds the builder: its identity, how its references to underlying
 * tables and views get resolved, its columns, listeners and row filters. The default methods all
 * build on getSelectedColumns. The statistics and user-interface variants catch
 * OlapBuilderDataViewColumnsError, log it with the definition's name, and return a fallback (-1 or
 * an empty list) so the caller never sees the error. getSortedSelectedColumns sorts a copy, so the
 * list that getSelectedColumns returns is not reordered by it.
 */
package rallemex.iccube.builder.model.def;

import rallemex.common.collection.CdSetList;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderDataViewColumnsError;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderTabularDataDef extends IOlapBuilderNamedDef, IOlapContextual {

  boolean isView();
  String  getId();
  void    setId(String id);
  String  resetId();

  @Override
  @Nullable String getDescription();

  String getInternalFriendlyTypeName();

  @Nullable
  default OlapIncrementalLoadStrategy getIncrementalLoadStrategy() {
    // Returns null unless an implementation overrides it, so callers must handle the no-strategy
    // case marked by @Nullable.
    return null;
  }
  void                                 onReferenceStarted();
  void                                 solveReferences(OlapBuilderReferenceSolver solver, OlapBuilderViewCycleDetector cycleDetector);
  void                                 solveDirectReferences(OlapBuilderReferenceSolver solver);
  List<IOlapBuilderTabularDataDef>     getDirectUnderlyings();
  CdSetList<IOlapBuilderDataTableDef>  getUnderlyingTables();
  Set<IOlapBuilderDataViewDef>         getAllViews();
  List<IOlapBuilderDataColumnDef>      getAllColumns();
  List<IOlapBuilderDataColumnDef>      getSelectedColumns();

  /**
   * Counts only selected columns whose isForTableSelect is true. For example, three selected
   * columns with one not for table select gives 2. The -1 returned on a columns error keeps that
   * case apart from the 0 of a table with no such columns.
   */
  default int getSelectedColumnsCountForStats() {
    try {
      int size = 0;
      for (IOlapBuilderDataColumnDef column : this.getSelectedColumns()) {
        if (column.isForTableSelect()) {
          ++size;
        }
      }
      return size;
    }
    catch (OlapBuilderDataViewColumnsError error) {
      OlapLoggers.BUILDER.error("[tabular] columns not setup : " + this.getName(), error);
      return -1;
    }
  }

  default List<IOlapBuilderDataColumnDef> getSelectedColumnsForUX() {
    try {
      // On success this returns the getSelectedColumns list itself. On error it returns a new
      // empty ArrayList.
      return this.getSelectedColumns();
    }
    catch (OlapBuilderDataViewColumnsError error) {
      OlapLoggers.BUILDER.error("[tabular] columns not setup : " + this.getName(), error);
      return new ArrayList<>();
    }
  }

  default List<IOlapBuilderDataColumnDef> getSortedSelectedColumns() {
    List<IOlapBuilderDataColumnDef> columns = this.getSelectedColumns();
    List<IOlapBuilderDataColumnDef> sortedColumns = new ArrayList<>();
    // The null check lets a null selection give an empty sorted list instead of failing in addAll.
    // No error is caught here, so OlapBuilderDataViewColumnsError propagates to the caller.
    if (columns != null) {
      sortedColumns.addAll(columns);
    }
    sortedColumns.sort(IOlapBuilderDataColumnDef.SORTED_COLUMNS);
    return sortedColumns;
  }

  /**
   * Same fallback as getSelectedColumnsForUX, but applied to the sorted copy and logged under the
   * view tag.
   */
  default List<IOlapBuilderDataColumnDef> getSortedSelectedColumnsUX() {
    try {
      return this.getSortedSelectedColumns();
    }
    catch (OlapBuilderDataViewColumnsError error) {
      OlapLoggers.BUILDER.error("[view] columns not setup : " + this.getName(), error);
      return new ArrayList<>();
    }
  }

  List<IOlapBuilderDataColumnDef> getActualSelectedColumns();

  boolean    canCleanupNotUsedColumns();
  boolean    canCleanupNotUsedColumn(IOlapBuilderDataColumnDef column);
  void       addListener(IOlapBuilderTableListener listener);
  void       removeListener(IOlapBuilderTableListener listener);
  void       clearAllListeners();
  void       addRowFilter(IOlapBuilderTableFilter filter);
  void       clearAllRowFilters();
  @Nullable IOlapBuilderDataColumnDef lookupSelectedColumn(@Nullable String name);
  @Nullable Integer                   getDepth();
  void                                setDepth(Integer depth);
}
