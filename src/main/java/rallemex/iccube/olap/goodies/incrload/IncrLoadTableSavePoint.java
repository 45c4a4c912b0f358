/*
 * Tracks incremental-load state for one data table: a marker recording how far loading has
 * progressed, and a buffer table that copies incoming rows. Before a load, callers attach
 * listeners. onFullLoadStartDataProcessing and addListenerForLoadFacts register a marker listener
 * that passes each row's incremental-load column value to the marker. addListener either records
 * the table as a shortcut, or registers a listener that copies rows into the buffer and, for
 * filtering strategies, a row filter that consults the loading marker.
 * onIncrLoadFinishAllDataProcessing toggles the loading marker once all data is processed, and
 * saveMarker and restoreMarker persist the marker through data streams.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTable;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class IncrLoadTableSavePoint {

  /**
   * Receives a copy of each row seen by IncrLoadTableBuilderListener; it is emptied by addListener
   * and by cleanup.
   */
  private final OlapBuilderBufferDataTable table;
  private final OlapIncrementalLoadStrategy strategy;
  /**
   * Null when the definition's column name is null or blank; in that case no marker listener is
   * ever attached.
   */
  @Nullable
  private final String columnName;
  /**
   * Resolved lazily on the first getIncrLoadColumn call and reused afterwards, so later calls
   * ignore the columns they are given.
   */
  private IOlapBuilderDataColumnDef incrLoadColumn;
  /**
   * Set when the table is flagged notCacheInIncrementalLoad; getTable then returns it instead of
   * the buffer, and hasData reports true.
   */
  @Nullable
  private OlapBuilderBaseDataTable shortcutTable;
  /**
   * Created by the table definition, which receives this save point; getMarker and
   * getLoadingMarker work only when it is an IncrLoadDefaultMarker.
   */
  private IncrLoadMarker marker_;

  public IncrLoadTableSavePoint(IOlapBuilderDataTableDef dataTable) {
    columnName = setupColumnName(dataTable);
    strategy = dataTable.getIncrementalLoadStrategy();
    // The buffer keeps the source id, columns and strategy and appends a suffix to the name, so a
    // table named "Sales" gives "Sales (buffer)".
    table = new OlapBuilderBufferDataTable(dataTable.getId(), dataTable.getName() + " (buffer)", dataTable.getAllColumns(),
        dataTable.getIncrementalLoadStrategy());
    marker_ = dataTable.createIncrLoadMarker(this);
  }

  @Nullable
  private static String setupColumnName(IOlapBuilderDataTableDef dataTable) {
    String columnName = dataTable.getIncrementalLoadColumnName();
    columnName = CdStringUtils.isNotNullAndNotBlank(columnName) ? columnName : null;
    return columnName;
  }

  public void onFullLoadStartDataProcessing(IOlapBuilderDataTableDef dataTable) {
    if (columnName != null) {
      dataTable.addListener(new IncrLoadTableMarkerListener());
    }
  }

  /**
   * The buffer is cleared and the loading marker reset first, so each load starts with no rows
   * from the previous one.
   */
  public void addListener(OlapBuilderBaseDataTable dataTable) {
    table.clearData();
    marker_.resetLoadingMarker();

    if (dataTable.notCacheInIncrementalLoad()) {
      shortcutTable = dataTable;
    }
    else {
      dataTable.addListener(new IncrLoadTableBuilderListener());

      // The row filter is added only for strategies whose filtersDataOnIncrementalLoad is true;
      // otherwise every row reaches the buffer.
      if (dataTable.getIncrementalLoadStrategy().filtersDataOnIncrementalLoad()) {
        dataTable.addRowFilter(new IncrLoadTableFilterListener());
      }
    }
  }

  public void addListenerForLoadFacts(IOlapBuilderDataTableDef tableDef) {
    marker_.resetLoadingMarker();

    if (columnName != null) {
      tableDef.addListener(new IncrLoadTableMarkerListener());
    }
  }

  /**
   * Package-private; it is meant to run once all data has been processed, switching the marker
   * over to the loading marker's state.
   */
  void onIncrLoadFinishAllDataProcessing() {
    marker_.toggleLoadingMarker();
  }

  /**
   * Takes the marker state of another save point by handing its marker to this marker's setMarker.
   */
  public void updateMarker(IncrLoadTableSavePoint savePoint) {
    marker_.setMarker(savePoint.marker_);
  }

  public void cleanup() {
    table.clearData();
  }

  /**
   * Throws CdShouldNotBeHereProgrammingException when no column name equals columnName, so
   * listeners that call it must only be attached when that column exists.
   */
  private IOlapBuilderDataColumnDef getIncrLoadColumn(List<IOlapBuilderDataColumnDef> columns) {
    if (incrLoadColumn != null) {
      return incrLoadColumn;
    }
    for (IOlapBuilderDataColumnDef column : columns) {
      if (column.getName().equals(columnName)) {
        incrLoadColumn = column;
        return column;
      }
    }
    throw new CdShouldNotBeHereProgrammingException();
  }

  public OlapBuilderBaseDataTable getTable() {
    return shortcutTable != null ? shortcutTable : table;
  }

  public IncrLoadMarker getMarkers() {
    return marker_;
  }

  public String getMarkerDebugInfo() {
    return marker_.getMarkerDebugInfo();
  }

  /**
   * Throws a RuntimeException naming the actual marker class when the marker is not an
   * IncrLoadDefaultMarker.
   */
  public Comparable getMarker() {
    if (marker_ instanceof IncrLoadDefaultMarker) {
      return ((IncrLoadDefaultMarker) marker_).getMarker();
    }
    throw new RuntimeException("internal error : incr. load marker type mismatch ["+marker_.getClass().getName()+"]");
  }

  public Comparable getLoadingMarker() {
      if (marker_ instanceof IncrLoadDefaultMarker) {
        return ((IncrLoadDefaultMarker) marker_).getLoadingMarker();
      }
      throw new RuntimeException("internal error : incr. load marker type mismatch ["+marker_.getClass().getName()+"]");
  }

  public void saveMarker(DataOutputStream out) throws IOException {
    marker_.save(out);
  }

  public void restoreMarker(DataInputStream in) throws IOException {
    marker_.restore(in);
  }

  /**
   * A shortcut table counts as having data even if it holds no rows; otherwise the answer comes
   * from the buffer.
   */
  public boolean hasData() {
    return (shortcutTable != null) || (table != null && table.hasData());
  }

  /**
   * True only when rows are buffered, meaning no shortcut is set, and the strategy loads data on
   * incremental load.
   */
  public boolean redefinesTables() {
    return shortcutTable == null && strategy.loadDataOnIncrementalLoad();
  }

  @Nullable
  public String createStats() {
    return marker_.createStats();
  }

  class IncrLoadTableBuilderListener extends OlapBuilderAbstractTableListener {
    @Override
    public boolean onNewRow(OlapBuilderContext context,
        IOlapBuilderTabularDataDef originalTable,
        IOlapBuilderTabularDataDef tabularData,
        List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb,
        IOlapBuilderTableRow data) {
      // Each row is copied into the buffer whatever its content.
      table.addRow(data);
      return true;
    }
  }


  class IncrLoadTableFilterListener implements IOlapBuilderTableFilter {
    @Override
    public boolean acceptRow(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow data) {
      final IOlapBuilderDataColumnDef incrLoadColumn = getIncrLoadColumn(columns);
      final Comparable cell = data.getJavaNativeDataValue(incrLoadColumn);
      // A null value in the incremental-load column stops the load with an exception instead of
      // the row being accepted or rejected.
      if (cell == null) {
        throw new CdShouldNotBeHereProgrammingException("NULL not supported in incremental load column");
      }
      // The marker decides from the column value whether the row is kept, and it updates the
      // loading marker along the way.
      return marker_.onNewRowForLoadingMarker(columns, data, cell);
    }
  }

  class IncrLoadTableMarkerListener extends OlapBuilderAbstractTableListener {
    @Override
    public boolean onNewRow(OlapBuilderContext context,
        IOlapBuilderTabularDataDef originalTable,
        IOlapBuilderTabularDataDef tabularData,
        List<IOlapBuilderDataColumnDef> columns,
        @Nullable IOlapBuilderTablePartitionKey partition,
        int rowNb,
        IOlapBuilderTableRow data) {
      final Comparable cell = data.getJavaNativeDataValue(getIncrLoadColumn(columns));
      if (cell == null) {
        throw new CdShouldNotBeHereProgrammingException("NULL not supported in incremental load column");
      }
      // The marker's onNewRowForMarker result is returned as this listener's own result.
      return marker_.onNewRowForMarker(columns, data, cell);
    }
  }
}
