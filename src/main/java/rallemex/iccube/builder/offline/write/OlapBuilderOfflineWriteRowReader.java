/*
 * Wraps a table row reader and returns its rows unchanged while also writing them to a file in the
 * snapshot directory. init first starts the underlying reader, then opens the file and writes a
 * header with the number and names of the table's selected columns. Each non-null row from nextRow
 * is written as one serialized value per selected column, in header order. done stops the
 * underlying reader and then closes the file. In WRITE_ZIP mode the data is gzip-compressed and
 * the file name ends in ".zip"; the other methods only delegate.
 */
package rallemex.iccube.builder.offline.write;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineHelper;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderOfflineWriteRowReader implements IOlapBuilderTableRowReader<IOlapBuilderConnection> {
    private final File directory;
    private final IOlapEngineLoadSchemaParams params;
    private final IOlapBuilderTableRowReader underlying;
    /**
     * -1 for a table without partitions; otherwise the key's index from the helper's partitions
     * file, used as a file-name suffix.
     */
    private final int partitionIdx;


    /**
     * Null until init has opened the file. While it is null, writeRow skips rows and closeStream
     * does nothing.
     */
    @Nullable
    private DataOutputStream out;

    public OlapBuilderOfflineWriteRowReader(OlapBuilderContext context,
                                            File directory,
                                            IOlapEngineLoadSchemaParams params,
                                            IOlapBuilderTableRowReader underlying,
                                            int partitionIdx)
    {
        this.directory = directory;
        this.params = params;
        this.underlying = underlying;
        this.partitionIdx = partitionIdx;

        // The context is used only for this log line and is not kept.
        Logger logger = context.getLoggers().builder();
        if (logger.isInfoEnabled())
            logger.info("[offline] setup a writing row-reader for table [" + underlying.getTableName()+"] partition ["+ partitionIdx+"]");
    }

    @Override
    public String getName() {
        // Gives this wrapper its own name instead of the underlying reader's name.
        return "offline-write";
    }

    @Override
    public String getTableName() {
        return this.underlying.getTableName();
    }

    @Override
    public String getFullTableNameForEndUser() {
        return this.underlying.getFullTableNameForEndUser();
    }

    @Override
    @Nullable
    public IOlapBuilderTablePartitionKey getPartitionKey() {
        return this.underlying.getPartitionKey();
    }

    @Override
    public IOlapBuilderDataTableDef<IOlapBuilderConnection> getTable() {
        return this.underlying.getTable();
    }

    @Override
    public void init() {
        // The underlying reader starts first, so if it fails no table file is created.
        this.underlying.init();
        createStream();
    }

    @Override
    public boolean isRowSafe() {
        return this.underlying.isRowSafe();
    }

    @Override
    @Nullable
    public IOlapBuilderTableRow nextRow() {
        // The row is written before it is returned, so the file holds exactly the rows handed to
        // the builder.
        IOlapBuilderTableRow row = this.underlying.nextRow();
        // We may get a null one after the last row

        if (row!=null)
            writeRow(row);

        return row;
    }

    @Override
    public int rowNb() {
        return this.underlying.rowNb();
    }

    @Override
    public void done() {
        // The underlying reader finishes first; closing the file then flushes the buffer and, in
        // zip mode, completes the gzip data.
        this.underlying.done();
        closeStream();
    }

    private void createStream() {
        // Any offline mode other than WRITE_ZIP writes the file uncompressed.
        boolean zip = (this.params.getOfflineMode()==OlapEngineOfflineMode.WRITE_ZIP);

        // If the escaped table id is "t", partition 2 in zip mode gives "t-2.zip", and a table
        // without partitions in plain mode gives just "t".
        String filename = OlapBuilderOfflineHelper.escapeTableIdForFileName(getTable()) + (this.partitionIdx !=-1 ? "-"+ this.partitionIdx : "") + (zip ? ".zip" : "");
        File tableFile = new File(this.directory,filename);

        try {
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(tableFile));
            // Gzip wraps the buffered file stream, so compressed output is buffered before it
            // reaches the file.
            if (zip)
                stream = new GZIPOutputStream(stream);

            this.out = new DataOutputStream(stream);

            //
            // -- selected columns names
            //
            IOlapBuilderDataTableDef<IOlapBuilderConnection> table = getTable();
            List<IOlapBuilderDataColumnDef> selectedColumns = table.getSelectedColumns();
            int colCount = selectedColumns.size();

            // Header: an int column count, then each column name as UTF, in the same order the row
            // values are written later.
            this.out.writeInt(colCount);
            for (int ii=0; ii < colCount; ii++) {
                String colName = selectedColumns.get(ii).getName();
                this.out.writeUTF(colName);
            }
        }
        catch (IOException ex) {
            OlapLoggers.BUILDER.error("[offline] could not create file for table ["+ getTableName() + "]",ex);
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.OFFLINE_WRITE_TABLE_FILE_CREATE_ERROR,getTableName(),ex.getMessage());
        }

    }

    /**
     * Rows have no length or delimiter: a row is simply one value per selected column, in header
     * order, each written by a serializer chosen from that value.
     */
    private void writeRow(IOlapBuilderTableRow row) {
        if (this.out==null)
            return;

        try {
            IOlapBuilderDataTableDef<IOlapBuilderConnection> table = getTable();
            List<IOlapBuilderDataColumnDef> selectedColumns = table.getSelectedColumns();

            // The column list is fetched again for each row; it must match the list written in the
            // header, or the file cannot be read back.
            for (IOlapBuilderDataColumnDef selectedColumn : selectedColumns) {
                @SuppressWarnings("rawtypes")
                Comparable nativeValue = row.getJavaNativeDataValue(selectedColumn);

                @SuppressWarnings("rawtypes")
                OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(nativeValue);

                serializer.write(this.out,nativeValue);
            }

            // Flushing after each row pushes buffered bytes down the stream chain, so in plain
            // mode every returned row has reached the file stream.
            this.out.flush();
        }
        catch (IOException ex) {
            OlapLoggers.BUILDER.error("[offline] could not write to the file for table ["+ getTableName() + "] [row:" + rowNumberForEndUser()+"]",ex);
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.OFFLINE_WRITE_TABLE_FILE_WRITE_ERROR,getTableName(),rowNumberForEndUser(),ex.getMessage());
        }

    }

    /**
     * A failed close raises an error instead of being ignored, and out is not reset to null
     * afterwards.
     */
    private void closeStream() {
        if (this.out!=null) {
            try {
                this.out.close();
            }
            catch (IOException ex) {
                OlapLoggers.BUILDER.error("[offline] could not properly flush/close the file for table ["+ getTableName() + "]",ex);

                throw new OlapBuilderErrorException(OlapBuilderErrorCode.OFFLINE_WRITE_FILE_CLOSE_ERROR,getTableName(),ex.getMessage());
            }
        }
    }
}
