/*
 * Streams the rows of a JSON table by pulling readers from the table's request supplier, one
 * document at a time. doInit must run first: it opens the connection, prepares the Gson row reader
 * for the selected columns and obtains the supplier. doNextRow reads rows until the current
 * document runs out, then asks the supplier for the next reader. A null reader ends the stream,
 * and done releases any reader still open.
 */
package rallemex.iccube.builder.datasource.json.base;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.gson.GsonTableReader;
import rallemex.iccube.gson.GsonUtils;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderJsonTableRowReader<T extends IOlapBuilderJsonDataTable<C>, C extends IOlapBuilderJsonConnection>
        extends OlapBuilderAbstractTableRowReader<T, C> {

    /**
     * Set by doInit; null until then.
     */
    Supplier<JsonReader> readerProvider = null;

    private GsonTableReader bsonReader;

    /**
     * Document being read now; null between documents.
     */
    private JsonReader reader;

    public OlapBuilderJsonTableRowReader(OlapBuilderContext locale, OlapBuilderConnectionPool connectionPool,
                                         int maxRowCount, T table, String fullNameForEndUser) {
        super(locale, connectionPool, maxRowCount, table, fullNameForEndUser);
    }

    @Override
    public void doInit() {
        initConnection();
        bsonReader = new GsonTableReader(table.getSelectedColumns());
        this.readerProvider = executeRequest(context.asRuntimeContext());
    }

    public Supplier<JsonReader> executeRequest(OlapRuntimeContext context) {
        return table.executeRequest(context, connection, -1);
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    @Override
    @Nullable
    public IOlapBuilderTableRow doNextRow() {
        try {
            if (reader == null) {
                // The supplier is asked again after each document, so it may yield several
                // documents before returning null.
                reader = readerProvider.get();
                if (reader == null) {
                    return null;
                }
                // Move the stream to the document root before reading rows
                GsonUtils.advanceStream(reader, table.getDocRoot(), table::tagMatchesError);
                // The same column reader is reinitialised for each new document.
                bsonReader.init(reader);
            }

            IOlapBuilderTableRow row = bsonReader.nextRow();
            if (row != null) {
                return row;
            }

            // Closing before recursing keeps at most one document open; the recursive call fetches
            // the next one.
            reader.close();
            reader = null;

            return doNextRow();

        } catch (MalformedJsonException ex) {

            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MALFORMED_JSON_EXCEPTION, ex.getMessage());
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex);
        }
    }

    @Override
    public void done() {
        // The reader left open by an error or by the row cap is closed here.
        if (reader != null) {
            IOUtils.closeQuietly(reader);
            reader = null;
        }

        super.done();
    }

}
