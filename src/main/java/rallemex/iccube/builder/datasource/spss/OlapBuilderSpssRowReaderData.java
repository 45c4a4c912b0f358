/*
 * Streams the fact rows of an SPSS file. doInit links each column of the table to the mapper the
 * connection returns for the column's name. doNextRow advances the shared reader by one case and
 * returns a row whose values the mappers read lazily from that case, so a row reflects whichever
 * case the reader is on, and isRowSafe reports false.
 */
package rallemex.iccube.builder.datasource.spss;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.bedatadriven.spss.SpssDataFileReader;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderSpssRowReaderData extends OlapBuilderAbstractTableRowReader<OlapBuilderSpssTable, OlapBuilderSpssConnection> {
    /**
     * Columns with no mapper are left out of this map, and their row values come back null.
     */
    private Map<IOlapBuilderDataColumnDef, OlapBuilderSpssMappers> map;
    private SpssDataFileReader reader;
    
    public OlapBuilderSpssRowReaderData(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, OlapBuilderSpssTable table, int maxRowCount) {
        super(context, connectionPool, maxRowCount, table, table.getName());
    }

    @Override
    public void doInit() {
        // The connection must be initialised before its reader and mappers are taken.
        initConnection();
        reader = connection.getReader();
        map = new HashMap<>();
        getTable().getAllColumns().forEach(col -> {
            OlapBuilderSpssMappers refTable = connection.getMapper(col.getName());
            if (refTable != null) {
                map.put(col, refTable);
            }
        });
    }

    @Override
    public boolean isRowSafe() {
        return false;
    }

    @Override
    public @Nullable IOlapBuilderTableRow doNextRow() {
        try {
            // readNextCase returning false signals the end of the file, and returning null ends
            // the row stream.
            if (!reader.readNextCase()) {
                return null;
            }
        }
        catch (IOException ex) {
            // An I/O failure is rethrown as IO_ERROR with the original message.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage());
        }
        return columnDef -> {
            OlapBuilderSpssMappers refTable = map.get(columnDef);
            if (refTable == null) {
                return null;
            }
            Comparable<?> value = refTable.getValueForDataRow(reader);
            return value;
        };
    }
}
