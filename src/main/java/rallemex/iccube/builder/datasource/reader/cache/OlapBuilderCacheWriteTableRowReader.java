/*
 * Wraps another row reader and copies each row it returns into a gzip cache file, while passing
 * the row on unchanged. init starts the wrapped reader, then creates the file and writes a header
 * holding the column count and the names of the table's selected columns. Each non-null nextRow
 * writes that row's values in the same column order. done finishes the wrapped reader before
 * closing the file. The result is the layout that OlapBuilderCacheReadTableRowReader reads back.
 */
package rallemex.iccube.builder.datasource.reader.cache;

import rallemex.common.utils.CdSizeUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderCacheWriteTableRowReader implements IOlapBuilderTableRowReader<IOlapBuilderConnection> {

  private final Logger logger;

  private final File cacheTableDirectory;

  /**
   * The real source of rows; table name, definition, partition key, row count and row-safety are
   * all delegated to it.
   */
  private final IOlapBuilderTableRowReader underlying;

  /**
   * Set by createStream and reused by closeStream to log the final file size.
   */
  private File tableFile;

  /**
   * Null until init has run, and writeRow writes nothing while it stays null.
   */
  @Nullable
  private DataOutputStream out;

  public OlapBuilderCacheWriteTableRowReader(OlapBuilderContext context, File cacheTableDirectory, IOlapBuilderTableRowReader underlying) {
    this.cacheTableDirectory = cacheTableDirectory;
    this.underlying = underlying;

    logger = context.getLoggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[table-cache] setup a writing-to-cache reader for table [" + underlying.getTableName() + "]");
    }
  }

  public String getName() {
    return "cache-write";
  }

  public String getTableName() {
    return underlying.getTableName();
  }

  public String getFullTableNameForEndUser() {
    return underlying.getFullTableNameForEndUser();
  }

  @Nullable
  public IOlapBuilderTablePartitionKey getPartitionKey() {
    return underlying.getPartitionKey();
  }

  public IOlapBuilderDataTableDef<IOlapBuilderConnection> getTable() {
    return underlying.getTable();
  }

  /**
   * The wrapped reader is initialised first so that its table definition is ready before the
   * header is written from it.
   */
  public void init() {
    underlying.init();
    createStream();
  }

  public boolean isRowSafe() {
    return underlying.isRowSafe();
  }

  @Nullable
  public IOlapBuilderTableRow nextRow() {
    // Null marks the end of the wrapped reader's rows; it is returned as is and nothing is written
    // for it.
    final IOlapBuilderTableRow row = underlying.nextRow();
    if (row != null) {
      writeRow(row);
    }
    return row;
  }

  public int rowNb() {
    return underlying.rowNb();
  }

  public void done() {
    underlying.done();
    closeStream();
  }

  private void createStream() {
    final String filename = OlapBuilderCacheTableHelper.getFileName(getTable());
    tableFile = new File(cacheTableDirectory, filename);
    // An existing file is refused rather than overwritten, so an earlier cache for this table id
    // is never replaced here.
    if (tableFile.exists()) {
      OlapLoggers.BUILDER.error("[table-cache] unexpected exiting table-cache for table [" + getTableName() + "]");
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_CREATE_FILE_ERROR, getTableName(), "existing-file");
    }

    if (logger.isInfoEnabled()) {
      logger.info("[table-cache] creating the writing-to-cache reader for table [" + underlying.getTableName() + "] " + tableFile.getName());
    }

    try {
      out = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tableFile))));

      final IOlapBuilderDataTableDef<IOlapBuilderConnection> table = getTable();
      // The header order defines each column's index on the reading side, e.g. selected columns A
      // and B give count 2, then "A", then "B".
      final List<IOlapBuilderDataColumnDef> selectedColumns = table.getActualSelectedColumns();
      final int colCount = selectedColumns.size();
      out.writeInt(colCount);
      for (int ii = 0; ii < colCount; ii++) {
        final String colName = selectedColumns.get(ii).getName();
        out.writeUTF(colName);
      }
    } catch (IOException ex) {
      OlapLoggers.BUILDER.error("[table-cache] could not create table-cache for table [" + getTableName() + "]", ex);
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_CREATE_FILE_ERROR, getTableName(), ex.getMessage());
    }
  }

  private void writeRow(IOlapBuilderTableRow row) {
    if (out == null) return;

    try {
      final IOlapBuilderDataTableDef<IOlapBuilderConnection> table = getTable();
      // Iterates the same selected-column list as the header, so each value lands at the position
      // the reader maps from that column's name.
      final List<IOlapBuilderDataColumnDef> selectedColumns = table.getActualSelectedColumns();
      for (IOlapBuilderDataColumnDef selectedColumn : selectedColumns) {
        final Comparable nativeValue = row.getJavaNativeDataValue(selectedColumn);
        // The serializer is chosen from each value's runtime type, one value at a time.
        final OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(nativeValue);
        serializer.write(out, nativeValue);
      }
      // Pushes the row's bytes down the stream chain after each row.
      out.flush();
    } catch (IOException ex) {
      OlapLoggers.BUILDER.error("[table-cache] could not write to the table-cache for table [" + getTableName() + "] [row:" + rowNumberForEndUser() + "]", ex);
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_WRITE_ERROR, getTableName(), rowNumberForEndUser(), ex.getMessage());
    }
  }

  private void closeStream() {
    if (out != null) {
      try {
        // Closing finishes the gzip stream, so the file length logged next reflects the complete
        // file.
        out.close();
        if (logger.isInfoEnabled()) {
          logger.info("[table-cache] closing the writing-to-cache reader for table [" + underlying.getTableName() + "] " + tableFile.getName() + " size : " + CdSizeUtils.format(tableFile.length()));
        }
      } catch (IOException ex) {
        OlapLoggers.BUILDER.error("[table-cache] could not properly flush/close the table-cache for table [" + getTableName() + "]", ex);
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_CLOSE_FILE_ERROR, getTableName(), ex.getMessage());
      }
    }
  }
}
