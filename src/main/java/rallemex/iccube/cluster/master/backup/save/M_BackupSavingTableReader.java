/*
 * Wraps a table row reader so that every row it hands out is also written to a per-table backup
 * file, while callers receive the same rows unchanged. init opens the file and writes a column
 * header, each nextRow appends the row's values, and done flushes, syncs and closes the file, so
 * the calls must come in that order. A backup failure is logged and recorded on the shared backup
 * context, and it stops further writing while reading carries on.
 */
package rallemex.iccube.cluster.master.backup.save;

import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

//------------------------------------------------------------------------------------------------------------------
public class M_BackupSavingTableReader
    implements IOlapBuilderTableRowReader<IOlapBuilderConnection> {

  //------------------------
  private final M_BackupManager backupManager;
  /**
   * Shared with other savers of the same backup; once any of them marks it on error, this reader
   * stops writing too.
   */
  private final M_BackupContext context;

  private final IOlapBuilderTableRowReader underlying;
  private final IOlapBuilderDataTableDef<IOlapBuilderConnection> table;
  /**
   * Fixes the column order for both the header and every row, so values in the file are matched to
   * names by position.
   */
  private final List<IOlapBuilderDataColumnDef> actualSelectedTableColumns;

  /**
   * Both streams stay null until createStream succeeds and are set back to null after close or
   * error, which is what writeRow checks.
   */
  @Nullable
  private S_BackupOutputStream out;
  @Nullable
  private DataOutputStream dOut;

  //------------------------
  public M_BackupSavingTableReader(
      final M_BackupManager backupManager,
      final M_BackupContext backupContext,
      final IOlapBuilderTableRowReader reader
  ) {
    super();

    this.backupManager = backupManager;
    this.context = backupContext;
    this.underlying = reader;
    this.table = reader.getTable();
    this.actualSelectedTableColumns = table.getActualSelectedColumns();
  }

  //-------------------------
  @Override
  public String getName() {
    // For example, an underlying name "sales" becomes "backup(sales)".
    return "backup(" + this.underlying.getName() + ")";
  }

  //-------------------------
  @Override
  public String getTableName() {
    return this.underlying.getTableName();
  }

  //-------------------------
  @Override
  public String getFullTableNameForEndUser() {
    return this.underlying.getFullTableNameForEndUser();
  }

  //-------------------------
  @Nullable
  @Override
  public IOlapBuilderTablePartitionKey getPartitionKey() {
    return this.underlying.getPartitionKey();
  }

  //-------------------------
  @Override
  public IOlapBuilderDataTableDef<IOlapBuilderConnection> getTable() {
    return this.table;
  }

  //---------------------------
  //---------------------------
  @Override
  public void init() {
    // The underlying reader is initialized before the stream opens; a table with no rows still
    // gets a header-only file.
    this.underlying.init();

    // Create the stream
    createStream();
  }

  //---------------------------
  @Override
  public boolean isRowSafe() {
    return this.underlying.isRowSafe();
  }

  //---------------------------
  @Nullable
  @Override
  public IOlapBuilderTableRow nextRow() {
    final IOlapBuilderTableRow row = this.underlying.nextRow();

    // A null row marks the end of the rows and is passed through without writing anything.
    if(row != null) {
      writeRow(row);
    }

    return row;
  }

  //---------------------------
  @Override
  public int rowNb() {
    return this.underlying.rowNb();
  }

  //---------------------------
  @Override
  public void done() {
    // The file is closed after the underlying reader finishes, whether or not any row was read.
    this.underlying.done();

    // Close the stream
    closeStream();
  }

  //---------------------------
  private void createStream() {
    // Skipped when an earlier failure has marked the backup; dOut then stays null, so writeRow
    // does nothing.
    if(this.context.isOnError()) {
      return;
    }
    try {
      final String tableId = this.table.getId();

      // Adds one line per table, such as "t:42 sales", which maps the file id to the table name.
      S_BackupHelper.appendToFile(
          new File(this.context.getTablesDir(), "meta-info.txt"),
          "t:" + tableId + " " + this.table.getName() + "\n"
      );

      final String filename = tableId + ".icc-table";
      final File file = new File(this.context.getTablesDir(), filename);
      this.out = new S_BackupOutputStream(
          this.backupManager.getConfiguration(),
          file
      );
      this.dOut = new DataOutputStream(this.out);

      // The header is the column count as an int, then each name as modified UTF-8; two columns
      // give writeInt(2), writeUTF("id"), writeUTF("amount").
      final int colCount = this.actualSelectedTableColumns.size();
      this.dOut.writeInt(colCount);

      for(int ii = 0; ii < colCount; ii++) {
        final String colName = this.actualSelectedTableColumns.get(ii).getName();
        this.dOut.writeUTF(colName);
      }

    } catch(final RuntimeException | IOException ex) {
      onBackupError(ex);
    }
  }

  //------------------------------------------------------
  @SuppressWarnings("unchecked")
  private void writeRow(
      final IOlapBuilderTableRow row
  ) {
    if(this.context.isOnError() || this.dOut == null) {
      return;
    }
    try {
      for(final IOlapBuilderDataColumnDef selectedColumn : this.actualSelectedTableColumns) {
        final Comparable nativeValue = row.getJavaNativeDataValue(selectedColumn);
        // The serializer is chosen from each value's runtime type, so the bytes written follow the
        // actual value rather than a declared column type.
        final OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(nativeValue);

        serializer.write(this.dOut, nativeValue);
      }
    } catch(final RuntimeException | IOException ex) {
      onBackupError(ex);
    }
  }

  //---------------------------
  private void closeStream() {
    // On error, the partial file is closed quietly without sync, and nothing more is written.
    if(this.context.isOnError()) {
      if(this.out != null) {
        this.out.closeQuietly();
      }

      this.out = null;
      this.dOut = null;
      return;
    }
    try {
      if(this.dOut != null) {
        this.dOut.flush();
      }

      if(this.out != null) {
        // sync runs before close so the data reaches storage before the table counts as saved.
        this.out.sync();
        this.out.close();
      }

      this.out = null;
      this.dOut = null;
    } catch(final RuntimeException | IOException ex) {
      onBackupError(ex);
    }
  }

  //---------------------------
  private void onBackupError(
      final Exception ex
  ) {
    OlapLoggers.BACKUP.error("[backup] unexpected error for backup [" + this.context.getInfoForError() + "]", ex);

    // Marking the shared context makes every later createStream, writeRow and closeStream check
    // see the failure.
    this.context.setOnError("unexpected error for backup [" + this.context.getInfoForError() + "]", ex);

    if(this.out != null) {
      this.out.closeQuietly();
    }

    this.out = null;
    this.dOut = null;
  }
}
//----------------------------
//----------------------------
