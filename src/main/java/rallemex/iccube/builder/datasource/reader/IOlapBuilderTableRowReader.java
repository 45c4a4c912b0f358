/*
 * Contract for pulling table rows one at a time. The readers in this package set their counters in
 * init and expect nextRow to be called until it returns null, then done. rowNb exposes the
 * reader's row counter.
 */
package rallemex.iccube.builder.datasource.reader;

import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderTableRowReader<CONNECTION extends IOlapBuilderConnection> {

  IOlapBuilderDataTableDef<CONNECTION> getTable();

  String getName();

  String getTableName();

  String getFullTableNameForEndUser();

  /**
   * Renders rowNb as decimal text, e.g. 42 becomes "42".
   */
  default String rowNumberForEndUser() {
    return Integer.toString(rowNb());
  }

  @Nullable
  IOlapBuilderTablePartitionKey getPartitionKey();

  void init();

  boolean isRowSafe();

  @Nullable
  IOlapBuilderTableRow nextRow();

  int rowNb();

  void done();
}
