/*
 * Wraps another row reader and returns only the rows that the table filters accept. Every other
 * call is delegated to the wrapped reader. Its own counter counts accepted rows, starting at 1
 * after init. Rejected rows are still read from the wrapped reader, so they count toward that
 * reader's row limit.
 */
package rallemex.iccube.builder.datasource.reader;

import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.table.OlapBuilderDataTableFilters;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Decorator to filter rows on underlying table.
 */
public class OlapBuilderTableFilteringRowReader<TABLE extends IOlapBuilderDataTableDef<CONNECTION>,
  CONNECTION extends IOlapBuilderConnection>
  implements IOlapBuilderTableRowReader<CONNECTION> {

  /** Underlying decorated reader. */
  private final IOlapBuilderTableRowReader underlying;
  /** Underlying table columns definitions. */
  private final List<IOlapBuilderDataColumnDef> underlyingColumns;
  /** Underlying table filters definition. */
  private final OlapBuilderDataTableFilters filters;

  private int rowNumber;

  public OlapBuilderTableFilteringRowReader(IOlapBuilderTableRowReader underlying,
                                            OlapBuilderDataTableFilters filters) {
    this.underlying = underlying;
    // The column list is read once, here, and passed to every acceptRow call.
    this.underlyingColumns = underlying.getTable().getAllColumns();
    this.filters = filters;
  }

  @Override
  public IOlapBuilderDataTableDef<CONNECTION> getTable() {
    return underlying.getTable();
  }

  @Override
  public String getName() {
    return underlying.getName();
  }

  @Override
  public String getTableName() {
    return underlying.getTableName();
  }

  @Override
  public String getFullTableNameForEndUser() {
    return underlying.getFullTableNameForEndUser();
  }

  @Nullable
  @Override
  public IOlapBuilderTablePartitionKey getPartitionKey() {
    return underlying.getPartitionKey();
  }

  @Override
  public void init() {
    underlying.init();
    // Starts at 1 whatever the header count, e.g. after two accepted rows rowNb returns 3.
    this.rowNumber = 1;
  }

  @Override
  public boolean isRowSafe() {
    return underlying.isRowSafe();
  }

  @Nullable
  @Override
  public IOlapBuilderTableRow nextRow() {
    IOlapBuilderTableRow row = null;
    // Keeps pulling until a row is accepted or the wrapped reader returns null.
    do {
      row = underlying.nextRow();
    } while (row != null && !filters.acceptRow(underlyingColumns, row));
    if (row != null) {
      // The counter moves only for accepted rows; the wrapped reader's counter also moves for
      // rejected ones.
      ++rowNumber;
    }
    return row;
  }

  @Override
  public int rowNb() {
    return rowNumber;
  }

  @Override
  public void done() {
    this.underlying.done();
  }
}
