/*
 * Streams the rows of one table, or of one partition of it, from an offline snapshot directory.
 * `doInit` opens the file and reads its column header, each `doNextRow` decodes one row until end
 * of file returns null, and `done` closes the stream. A version of -1 selects the legacy layout:
 * files named by table id, full column definitions in the header, and a value count on every row.
 * Any other version selects the newer layout: escaped file names, an optional partition suffix and
 * gzip, with only column names in the header. Every value is preceded by a type byte that picks
 * its `OlapBuilderOfflineSerializer`, and the same positions map is handed to every row built.
 */
package rallemex.iccube.builder.offline.read;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineException;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineHelper;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderOfflineReadRowReader extends OlapBuilderAbstractTableRowReader {

    private final File directory;
    private final IOlapEngineLoadSchemaParams params;
    /**
     * -1 selects the legacy readers; any other value selects the newer ones.
     */
    private final int version;
    private final IOlapBuilderDataTableDef table;
    private final @Nullable IOlapBuilderTablePartitionKey partitionKey;
    /**
     * -1 means the whole table is read from a single unsuffixed file.
     */
    private final int partitionIdx;
    private @Nullable DataInputStream in;
    /**
     * Filled only by the legacy header read, and used solely by `needsDateTimeConverter`.
     */
    private List<OlapBuilderOfflineDataColumn> columns;
    /**
     * Maps each column name to its value index within a row. It stays null until `createStream`
     * runs, and the row readers return null while it is.
     */
    private @Nullable Map<String, Integer> positions;

    public OlapBuilderOfflineReadRowReader(OlapBuilderContext context, File directory, IOlapEngineLoadSchemaParams params, int version, IOlapBuilderDataTableDef table, @Nullable IOlapBuilderTablePartitionKey partitionKey, int partitionIdx) {
        super(context, null, -1, table, (table.getName() + "-offline"));
        this.directory = directory;
        this.params = params;
        this.version = version;
        this.table = table;
        this.partitionKey = partitionKey;
        this.partitionIdx = partitionIdx;
        Logger logger = context.getLoggers().builder();
        if (logger.isInfoEnabled()) {
            logger.info("[offline] setup a reader (version:" + version+") row-reader for table [" + table.getName() + "] partition [" + partitionIdx + "]");
        }
    }

    @Override
    public String getName() {
        // Partitioned readers are named after their partition key, so logs can tell partitions of
        // the same table apart.
        if (this.partitionKey != null) {
            return this.partitionKey.getName();
        }
        return "offline-read";
    }

    @Override
    public @Nullable IOlapBuilderTablePartitionKey getPartitionKey() {
        return partitionKey;
    }

    @Override
    public void doInit() {
        createStream();
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    @Override
    public @Nullable IOlapBuilderTableRow doNextRow() {
        // A null return marks the end of data, including the case where the stream was never
        // opened.
        IOlapBuilderTableRow row = readRow();
        return row;
    }

    @Override
    public void done() {
        closeStream();
    }

    private void createStream() {
        if (this.version == -1){
            createStreamOldGeneration();
        } else {
            createStreamNewGeneration();
        }
    }

    private void createStreamNewGeneration() {
        // Compression is decided from the unpartitioned ".zip" name even for partition files. For
        // example, with escaped id "sales" and partition 3, "sales-3.zip" is used if "sales.zip"
        // exists, and "sales-3" otherwise.
        boolean zip = new File(this.directory, OlapBuilderOfflineHelper.escapeTableIdForFileName(table) + ".zip").exists();
        String filename = OlapBuilderOfflineHelper.escapeTableIdForFileName(table) + ((this.partitionIdx != -1) ? ("-" + this.partitionIdx) : "") + (zip ? (".zip") : "");
        File tableFile = new File(this.directory, filename);
        if (!tableFile.exists()) {
            OlapLoggers.BUILDER.error("[offline] (read) schema data table file does not exist : " + tableFile.getAbsolutePath());
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_MISSING_TABLE_FILE, tableFile.getAbsolutePath());
        }

        try {
            // The buffer sits beneath the gzip decoder, so compressed bytes are read from disk in
            // blocks.
            InputStream stream = new BufferedInputStream(new FileInputStream(tableFile));
            if (zip) {
                stream = new GZIPInputStream(stream);
            }
            this.in = new DataInputStream(stream);

            positions = new HashMap<String, Integer>();
            // The header is an int count followed by that many UTF column names. The i-th name
            // becomes position i, and each row later holds one value per entry.
            int colCount = this.in.readInt();
            for (int i = 0; i < colCount; i++) {
                String colName = this.in.readUTF();
                positions.put(colName, i);
            }

        } catch (IOException ex) {
            // On failure the partly built stream is closed before the error is raised, so no file
            // handle is left open.
            IOUtils.closeQuietly(in);
            OlapLoggers.BUILDER.error("[offline] (read) table error : " + table.getName(), ex);
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_TABLE_FILE_ERROR, table.getName(), ex.getMessage());
        }
    }

    private void createStreamOldGeneration() {
        // Legacy files use the raw table id as their name, with no escaping, no partition suffix
        // and no compression.
        File tableFile = new File(this.directory, table.getId());
        if (!tableFile.exists()) {
            OlapLoggers.BUILDER.error("[offline] (read) schema data table file does not exist : " + tableFile.getAbsolutePath());
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_MISSING_TABLE_FILE, tableFile.getAbsolutePath());
        }

        try {
            this.in = new DataInputStream(new BufferedInputStream(new FileInputStream(tableFile)));
        } catch (FileNotFoundException ex) {
            // The file can disappear between the existence check and the open; both cases are
            // reported with the same code.
            OlapLoggers.BUILDER.error("[offline] (read) schema data table file does not exist : " + tableFile.getAbsolutePath());
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_MISSING_TABLE_FILE, tableFile.getAbsolutePath());
        }

        // old legacy database generation
        columns = new ArrayList<OlapBuilderOfflineDataColumn>();
        positions = new HashMap<String, Integer>();
        try {
            // The legacy header begins with a string that this reader skips.
            in.readUTF(); // leading string is ignored
            int colCount = in.readInt();
            for (int idx = 0; idx < colCount; idx++) {
                // Each column definition is consumed in the exact format
                // `OlapBuilderOfflineDataColumn.save` writes, and its header index becomes its
                // position.
                OlapBuilderOfflineDataColumn column = OlapBuilderOfflineDataColumn.restore(in);
                columns.add(column);
                positions.put(column.getName(), idx);
            }
        } catch (IOException ex) {
            IOUtils.closeQuietly(in);
            OlapLoggers.BUILDER.error("[offline] (read) table error : " + table.getName(), ex);
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_TABLE_FILE_ERROR, table.getName(), ex.getMessage());
        }
    }

    private @Nullable IOlapBuilderTableRow readRow() {
        if (this.version == -1){
            return readRowOldGeneration();
        } else {
            return readRowNewGeneration();
        }
    }

    private @Nullable IOlapBuilderTableRow readRowNewGeneration() {
        OlapBuilderOfflineTableRow returnThis = null;

        if ((in != null) && (positions != null)) {
            try {
                // Newer-layout rows carry no count of their own, so each row has exactly one value
                // per header column.
                int count = positions.size();
                Comparable[] values = new Comparable[count];
                for (int idx = 0; idx < count; idx++) {
                    // The type byte is read signed, then passed to the serializer lookup as an
                    // int.
                    int type = in.readByte();
                    OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
                    values[idx] = serializer.read(in);
                }
                returnThis = new OlapBuilderOfflineTableRow(positions, values);
            } catch (EOFException ex) {
                // ignore
            } catch (IOException ex) {
                OlapLoggers.BUILDER.error("[offline] (read) table error : " + getTableName(), ex);
                throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_TABLE_FILE_ERROR, getTableName(), ex.getMessage());
            }
        }
        return returnThis;
    }

    private @Nullable IOlapBuilderTableRow readRowOldGeneration() {
        OlapBuilderOfflineTableRow returnThis = null;

        if ((in != null) && (positions != null)) {
            try {
                // Legacy rows store their own value count, and the values are matched to header
                // columns by index.
                int count = in.readInt();
                Comparable[] values = new Comparable[count];
                for (int idx = 0; idx < count; idx++) {
                    int type = in.readByte();
                    OlapBuilderOfflineSerializer.Serializer serializer;
                    // Because of the short-circuit, `needsDateTimeConverter` runs only for
                    // date-time values. Such a value is read as a date when either the stored
                    // column or the current table's column of the same name is typed `DATE`.
                    if (OlapBuilderOfflineSerializer.isDateTime(type) && needsDateTimeConverter(idx)) {
                        serializer = OlapBuilderOfflineSerializer.getDateTime2DateSerializer();
                    } else {
                        serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
                    }
                    values[idx] = serializer.read(in);
                }
                returnThis = new OlapBuilderOfflineTableRow(positions, values);
            } catch (EOFException ex) {
                // ignore
            } catch (IOException ex) {
                OlapLoggers.BUILDER.error("[offline] (read) table error : " + getTableName(), ex);
                throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_TABLE_FILE_ERROR, getTableName(), ex.getMessage());
            }
        }
        return returnThis;
    }

    private boolean needsDateTimeConverter(int idx) {
        // Value indices map to header columns by position, so `idx` must be below the number of
        // columns restored from the header.
        OlapBuilderOfflineDataColumn offlineDataColumn = columns.get(idx);
        return (offlineDataColumn.getType() == OlapBuilderInputType.DATE) || (this.getTable().getSelectedColumn(offlineDataColumn.getName()).getType() == OlapBuilderInputType.DATE);
    }

    private void closeStream() {
        // `done` can be reached without a successful init, so the null check avoids closing a
        // stream that was never opened.
        if (in != null) IOUtils.closeQuietly(in);
    }
}
