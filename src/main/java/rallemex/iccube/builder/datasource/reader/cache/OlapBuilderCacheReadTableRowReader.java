/*
 * Replays a table's rows from a gzip cache file instead of the original source. doInit locates the
 * file through OlapBuilderCacheTableHelper and reads a header made of a column count followed by
 * that many column names. Each doNextRow call then decodes one row of type-tagged values into an
 * OlapBuilderCacheTableRow, until the stream ends. done closes the file. The header order fixes
 * each column's index, and the name-to-index map built from it is shared by every row produced.
 */
package rallemex.iccube.builder.datasource.reader.cache;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderCacheReadTableRowReader extends OlapBuilderAbstractTableRowReader {

  /**
   * Folder holding the per-table cache files; the file name inside it is derived from the table
   * id.
   */
  private final File cacheTableDirectory;

  private final IOlapBuilderDataTableDef table;

  /**
   * Open only between doInit and done; while it is still null before doInit, readRow returns null.
   */
  @Nullable
  private DataInputStream in;

  /**
   * Column name to value index, built from the file header, e.g. columns A then B give {A=0, B=1};
   * the same map instance is handed to every row.
   */
  @Nullable
  private Map<String, Integer> positions;

  public OlapBuilderCacheReadTableRowReader(OlapBuilderContext context, File cacheTableDirectory, IOlapBuilderDataTableDef table) {
    super(context, null, -1, table, table.getName() + "-offline");
    this.cacheTableDirectory = cacheTableDirectory;
    this.table = table;

    final Logger logger = context.getLoggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[table-cache] setup a reading-from-cache reader for table [" + table.getName() + "]");
    }
  }

  public String getName() {
    return "cache-write";
  }

  @Nullable
  public IOlapBuilderTablePartitionKey getPartitionKey() {
    return null;
  }

  public IOlapBuilderDataTableDef<IOlapBuilderConnection> getTable() {
    return table;
  }

  /**
   * Opens the file and reads the header, so it must run before the first doNextRow.
   */
  public void doInit() {
    createStream();
  }

  public boolean isRowSafe() {
    return true;
  }

  @Nullable
  public IOlapBuilderTableRow doNextRow() {
    final IOlapBuilderTableRow row = readRow();
    return row;
  }

  public void done() {
    closeStream();
  }

  private void createStream() {
    final String filename = OlapBuilderCacheTableHelper.getFileName(getTable());
    final File tableFile = new File(cacheTableDirectory, filename);
    // A missing file is reported as an error rather than treated as an empty table.
    if (!tableFile.exists()) {
      OlapLoggers.BUILDER.error("[table-cache] unexpected exiting table-cache for table [" + getTableName() + "]");
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_MISSING_FILE_ERROR, getTableName());
    }
    try {
      in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(tableFile))));

      positions = new HashMap<String, Integer>();
      final int colCount = in.readInt();
      for (int ii = 0; ii < colCount; ii++) {
        final String colName = in.readUTF();
        positions.put(colName, ii);
      }
    } catch (IOException ex) {
      OlapLoggers.BUILDER.error("[table-cache] could not create table-cache for table [" + getTableName() + "]", ex);
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_CREATE_FILE_ERROR, getTableName(), ex.getMessage());
    }
  }

  @Nullable
  private IOlapBuilderTableRow readRow() {
    // Rows can only be read after createStream has set both fields.
    if ((in == null) || (positions == null)) return null;

    try {
      // The number of values per row comes from the header; with distinct column names it equals
      // the count read there.
      final int count = positions.size();
      final Comparable[] values = new Comparable[count];
      for (int idx = 0; idx < count; idx++) {
        // Each value is preceded by one byte naming its type, which selects the serializer that
        // decodes it.
        final int type = in.readByte();
        final OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
        values[idx] = serializer.read(in);
      }
      return new OlapBuilderCacheTableRow(positions, values);
    } catch (EOFException ex) {
      return null;
    } catch (IOException ex) {
      OlapLoggers.BUILDER.error("[table-cache] could not read from the table-cache for table [" + getTableName() + "] [row:" + rowNumberForEndUser() + "]", ex);
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_READ_ERROR, getTableName(), ex.getMessage());
    }
  }

  private void closeStream() {
    if (in != null) {
      try {
        in.close();
      } catch (IOException ex) {
        OlapLoggers.BUILDER.error("[table-cache] could not properly close the table-cache for table [" + getTableName() + "]", ex);
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_CACHE_CLOSE_FILE_ERROR, getTableName(), ex.getMessage());
      }
    }
  }
}
