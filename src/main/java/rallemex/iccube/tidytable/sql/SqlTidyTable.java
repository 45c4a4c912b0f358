/*
 * Holds the result of an SQL query as columns plus the row count and row-limit facts, and writes
 * it as JSON. Both factories run setNaN on every column before returning the table.
 * serializeAsJson hands a writing callback to the resource factory. Inside that callback
 * serializeTable writes the header fields, then writes the columns only when there are rows. Each
 * column is turned into JSON text by Gson and inserted raw.
 */
package rallemex.iccube.tidytable.sql;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.OlapResSerializableTidyTable;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class SqlTidyTable extends OlapResSerializableTidyTable {

    private final TidyTableClassID classID = TidyTableClassID.SQL_TABLE;
    private final List<SqlTidyTableColumn> columns;
    private final int rowCount;
    private final int tidyMaxRowCount;
    private final boolean tidyMaxRowCountReached;

    /**
     * Empty table: no columns, zero rows, a limit of Integer.MAX_VALUE and the limit not reached.
     */
    private SqlTidyTable() {
        this(Collections.emptyList(), 0, Integer.MAX_VALUE, false);
    }

    private SqlTidyTable(List<SqlTidyTableColumn> columns, int rowCount, int maxRowCount, boolean maxRowCountReached) {
        this.columns = columns;
        this.rowCount = rowCount;
        this.tidyMaxRowCount = maxRowCount;
        this.tidyMaxRowCountReached = maxRowCountReached;
    }

    public static SqlTidyTable create() {
        final SqlTidyTable table = new SqlTidyTable();
        table.setNaN();
        return table;
    }

    public static SqlTidyTable create(List<SqlTidyTableColumn> columns, int rowCount, int maxRowCount, boolean maxRowCountReached) {
        final SqlTidyTable table = new SqlTidyTable(columns, rowCount, maxRowCount, maxRowCountReached);
        table.setNaN();
        return table;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getMaxRowCount() {
        return tidyMaxRowCount;
    }

    public boolean isMaxRowCountReached() {
        return tidyMaxRowCountReached;
    }

    /**
     * Returns the same list the factory received, not a copy.
     */
    public List<SqlTidyTableColumn> getColumns() {
        return columns;
    }

    private void setNaN() {
        for (SqlTidyTableColumn column : columns) {
            column.setNaN();
        }
    }

    public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context) throws IOException {
        return OlapSerializedTidyResourceFactory.create(OlapSerializedTidyResourceFactory.Prefix.sql, context, out -> {
            final JsonWriter w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
            final GsonBuilder gsonB = new GsonBuilder();
            // Lenient mode together with serializeSpecialFloatingPointValues lets NaN and infinite
            // doubles be written instead of being rejected.
            w.setStrictness(Strictness.LENIENT);
            gsonB.serializeSpecialFloatingPointValues();
            final Gson gson = gsonB.create();
            serializeTable(w, gson, context);
            // Closing flushes the buffered UTF-8 writer, so the output is not cut short.
            w.close();
        });
    }

    public void serializeTable(JsonWriter w, Gson g, OlapEngineRequestContext context) throws IOException {
        w.beginObject();
        serialize(w, "classID", TidyTableClassID.SQL_TABLE.name());
        serialize(w, "rowCount", rowCount);
        serialize(w, "tidyMaxRowCount", tidyMaxRowCount);
        serialize(w, "tidyMaxRowCountReached", tidyMaxRowCountReached);
        // With zero rows no "columns" key is written, even if columns exist: the object holds only
        // classID, rowCount, tidyMaxRowCount and tidyMaxRowCountReached.
        if (rowCount > 0) {
            serializeColumns(w, g, context);
        }
        w.endObject();
    }

    private void serializeColumns(JsonWriter w, Gson g, OlapEngineRequestContext context) throws IOException {
        w.name("columns");
        w.beginArray();
        for (SqlTidyTableColumn column : columns) {
            // The request's cancellation state is checked once per column, before that column is
            // converted.
            context.assertNotCancelling("materialized-tidy:create-columns");
            serializeColumn(w, g, context, column);
        }
        w.endArray();
    }

    private void serializeColumn(JsonWriter w, Gson g, OlapEngineRequestContext context, SqlTidyTableColumn column) throws IOException {
        // Gson converts the column's fields by reflection, including the inherited name, caption
        // and type. A frozen column's null valueTypes is left out, because Gson skips null fields
        // by default.
        final String cellsJ = g.toJson(column);
        w.jsonValue(cellsJ);
    }

}
