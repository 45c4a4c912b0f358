/*
 * Holds the materialized rows of a drillthrough together with a header of column identifiers, a
 * row limit and the total number of rows the drillthrough found. The underscore-prefixed helpers
 * find a column by matching header identifiers and then read one cell, or read or sum a whole
 * column, from the rows. serializeAsJson wraps serializeTable in a resource writer that streams
 * UTF-8 JSON. The output is an object with the class id, counts and schema metadata and, when rows
 * exist, one column object per header identifier. A column's position in the header must equal the
 * position of its entity in each row.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.OlapResSerializableTidyTable;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.tidytable.drillthrough.MdxDrillthroughTidyTableColumn;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughCollection extends OlapResSerializableTidyTable {
    private final OlapMdxStatementExecutionContext sContext;
    private final int maxRowCount;
    private final List<OlapDrillthroughCollectionRow> rows;
    /**
     * Total rows the drillthrough produced, which can exceed rows.size(); isTruncated compares the
     * two.
     */
    private final int drillthroughRowsCount;
    private OlapDrillthroughCollectionHeader header;

    public OlapDrillthroughCollection(OlapMdxStatementExecutionContext sContext, int maxRowCount, OlapDrillthroughCollectionHeader header, List<OlapDrillthroughCollectionRow> rows, int drillthroughRowsCount) {
        this.sContext = sContext;
        this.maxRowCount = maxRowCount;
        this.header = header;
        this.rows = rows;
        this.drillthroughRowsCount = drillthroughRowsCount;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public OlapDrillthroughCollectionHeader getHeader() {
        return header;
    }

    public List<OlapDrillthroughCollectionRow> getRows() {
        return rows;
    }

    /**
     * True when fewer rows were collected than exist, for example 1,000 collected of 5,000 found.
     */
    public boolean isTruncated() {
        return getDrillthroughRowsCount() > getActualCollectedRowsCount();
    }

    public int getActualCollectedRowsCount() {
        return rows.size();
    }

    public int getDrillthroughRowsCount() {
        return drillthroughRowsCount;
    }

    /**
     * Sums the numeric cells of the first column whose identifier equals name exactly. Non-numeric
     * cells are skipped, and an unknown name yields 0.0.
     */
    public double _getMeasureValueAsDouble(String name) {
        double value = 0.0;

        int measureColumn = -1;
        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            if (identifier.equals(name)) {
                measureColumn = idx;
                break;
            }
        }

        if (measureColumn > -1) {
            for (OlapDrillthroughCollectionRow row : rows) {
                OlapScalarEntity val = row.getEntities().get(measureColumn);
                if (val instanceof OlapNumericEntity) {
                    value += ((OlapNumericEntity) val).doubleValue();
                }
            }
        }

        return value;
    }

    /**
     * Uses the same exact-match column lookup, but returns one slot per row. A slot stays null for
     * a non-numeric cell, and every slot stays null when the name is not found.
     */
    public Double[] _getMeasureValueAsDoubles(String name) {
        Double[] values = new Double[rows.size()];

        int measureColumn = -1;
        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            if (identifier.equals(name)) {
                measureColumn = idx;
                break;
            }
        }

        if (measureColumn > -1) {
            for(int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                OlapDrillthroughCollectionRow row = rows.get(rowIdx);
                OlapScalarEntity val = row.getEntities().get(measureColumn);
                if (val instanceof OlapNumericEntity) {
                    values[rowIdx] = ((OlapNumericEntity) val).doubleValue();
                }
            }
        }

        return values;
    }

    @Nullable
    public String _getMemberFunction(String function, String dimName, int row) {
        int pos = -1;

        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            // Takes the first identifier that starts or ends with the function text and contains
            // the bracketed dimension name. For example, function "Name" and dimName "Geo" match
            // "Name([Geo])".
            if ((identifier.startsWith(function) || identifier.endsWith(function)) && identifier.contains("[" + dimName + "]")) {
                pos = idx;
                break;
            }
        }

        if (pos == -1) {
            return null;
        }

        // row must be a valid index into rows; List.get throws IndexOutOfBoundsException
        // otherwise. The same holds for every helper below.
        OlapDrillthroughCollectionRow r = getRows().get(row);
        OlapScalarEntity entity = r.getEntities().get(pos);
        return entity.asXmlaString();
    }

    @Nullable
    public String _getPartitionId(int row) {
        int pos = -1;
        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            // The first identifier beginning with "PartitionId" marks the column, and its cell is
            // converted to a Java String.
            if (identifier.startsWith("PartitionId")) {
                pos = idx;
                break;
            }
        }

        if (pos == -1) {
            return null;
        }

        OlapDrillthroughCollectionRow r = getRows().get(row);
        OlapScalarEntity entity = r.getEntities().get(pos);
        return (String) entity.asJavaNativeValue(String.class);
    }

    @Nullable
    public Integer _getRowId(int row) {
        int pos = -1;
        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            // Same lookup for a column starting with "RowId", with the cell converted to an
            // Integer; the result is null when no such column exists.
            if (identifier.startsWith("RowId")) {
                pos = idx;
                break;
            }
        }

        if (pos == -1) {
            return null;
        }

        OlapDrillthroughCollectionRow r = getRows().get(row);
        OlapScalarEntity entity = r.getEntities().get(pos);
        return (Integer) entity.asJavaNativeValue(Integer.class);
    }

    @Nullable
    public String _getMember(String name, int row) {
        int pos = -1;
        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            // Prefix match only, so the first identifier starting with name wins. For example,
            // "[Geo]" also matches "[Geo].[City].Name" if that comes first.
            if (identifier.startsWith(name)) {
                pos = idx;
                break;
            }
        }

        if (pos == -1) {
            return null;
        }

        OlapDrillthroughCollectionRow r = getRows().get(row);
        OlapScalarEntity entity = r.getEntities().get(pos);
        return entity.asXmlaString();
    }

    @Nullable
    public String _getMemberName(String dimName, int row) {
        int pos = -1;
        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            // Three forms are accepted, and the first identifier that matches any of them wins.
            // The identifier equals dimName, or it starts with "[dimName]" and ends with ".Name",
            // or it starts with "Name" and contains "[dimName]".
            if (identifier.equals(dimName)
                    || (identifier.startsWith("[" + dimName + "]") && identifier.endsWith(".Name"))
                    || (identifier.startsWith("Name") && identifier.contains("[" + dimName + "]"))) {
                pos = idx;
                break;
            }
        }

        if (pos == -1) {
            return null;
        }

        OlapDrillthroughCollectionRow r = getRows().get(row);
        OlapScalarEntity entity = r.getEntities().get(pos);
        return entity.asXmlaString();
    }

    @Nullable
    public String _getMemberKey(String dimName, int key, int row) {
        int pos = -1;
        List<String> identifiers = header.getIdentifiers();
        for (int idx = 0; idx < identifiers.size(); idx++) {
            String identifier = identifiers.get(idx);
            // The key index is appended to ".Key", so dimName "Geo" with key 0 looks for an
            // identifier starting with "[Geo]" and ending in ".Key0".
            if (identifier.startsWith("[" + dimName + "]") && identifier.endsWith(".Key" + key)) {
                pos = idx;
                break;
            }
        }

        if (pos == -1) {
            return null;
        }

        OlapDrillthroughCollectionRow r = getRows().get(row);
        OlapScalarEntity entity = r.getEntities().get(pos);
        return entity.asXmlaString();
    }

    public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext rContext, int tidyMaxRowCount,
                                                       boolean tidyMaxRowCountReached,
                                                       @Nullable OlapResultStoreInformation info) throws IOException {
        return OlapSerializedTidyResourceFactory.create(OlapSerializedTidyResourceFactory.Prefix.mdx, rContext, out -> {
            // The lenient writer and Gson's special floating-point setting let NaN and infinite
            // values be written instead of throwing.
            JsonWriter w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
            GsonBuilder gsonB = new GsonBuilder();
            w.setStrictness(Strictness.LENIENT);
            gsonB.serializeSpecialFloatingPointValues();
            Gson gson = gsonB.create();
            serializeTable(w, gson, rContext, true, tidyMaxRowCount, tidyMaxRowCountReached, info);
            // Closing the JsonWriter flushes the BufferedWriter chain and closes the stream out
            // supplied by the factory.
            w.close();
        });
    }

    public void serializeTable(JsonWriter w, Gson g, OlapEngineRequestContext rContext, boolean json, int tidyMaxRowCount, boolean tidyMaxRowCountReached, @Nullable OlapResultStoreInformation info) throws IOException {
        // rowCount is the number of collected rows, not drillthroughRowsCount.
        int rowCount = rows.size();
        w.beginObject();
        serialize(w, "classID", TidyTableClassID.MDX_DRILLTHROUGH_TABLE.name());
        serialize(w, "rowCount", rowCount);
        serialize(w, "tidyMaxRowCount", tidyMaxRowCount);
        serialize(w, "tidyMaxRowCountReached", tidyMaxRowCountReached);
        serializeQuery(w, rContext);
        // With no rows the "columns" key is left out entirely rather than written as an empty
        // array.
        if (rowCount > 0) {
            serializeColumns(w, g, rContext, json);
        }
        w.endObject();
    }

    /**
     * Each schema timestamp is written only when the context returns a non-null date. It is
     * written twice: as epoch milliseconds and as a string formatted by
     * CdTimeUtils.formatServerTimeForJavascript.
     */
    protected void serializeQuery(JsonWriter w, OlapEngineRequestContext rContext) throws IOException {
        String schemaName = sContext.getSchemaName();

        Date schemaLastRefreshTimestamp = sContext.getNullableSchemaLastRefreshTimestamp();
        Date schemaLastDataUpdateTimestamp = sContext.getNullableSchemaLastDataUpdateTimestamp();

        w.name("query");
        w.beginObject();
        serialize(w, "schemaName", schemaName);
        if (schemaLastRefreshTimestamp != null) {
            serialize(w, "schemaLastRefreshTimestamp", schemaLastRefreshTimestamp.getTime());
            serialize(w, "schemaLastRefreshTime_ISO_8601", CdTimeUtils.formatServerTimeForJavascript(schemaLastRefreshTimestamp));
        }
        if (schemaLastDataUpdateTimestamp != null) {
            serialize(w, "schemaLastDataUpdateTimestamp", schemaLastDataUpdateTimestamp.getTime());
            serialize(w, "schemaLastDataUpdateTime_ISO_8601", CdTimeUtils.formatServerTimeForJavascript(schemaLastDataUpdateTimestamp));
        }
        w.endObject();
    }

    private void serializeColumns(JsonWriter w, Gson g, OlapEngineRequestContext rContext, boolean json) throws IOException {
        w.name("columns");
        w.beginArray();

        List<String> identifiers = header.getIdentifiers();
        for (int cc = 0; cc < identifiers.size(); cc++) {
            // Cancellation is checked before each column, so a cancelled request stops between
            // columns.
            rContext.assertNotCancelling("materialized-tidy:create-columns");
            serializeColumn(w, g, rContext, json, cc);
        }

        w.endArray();
    }

    /**
     * Builds one column by taking the entity at index cc from every row, so each row needs at
     * least as many entities as the header has identifiers.
     */
    private void serializeColumn(JsonWriter w, Gson g, OlapEngineRequestContext rContext, boolean json, int cc) throws IOException {
        MdxDrillthroughTidyTableColumn column = new MdxDrillthroughTidyTableColumn(header.getIdentifiers().get(cc));

        // Cell values
        for (int rr = 0; rr < rows.size(); rr++) {
            OlapDrillthroughCollectionRow row = rows.get(rr);
            List<OlapScalarEntity> rowEntities = row.getEntities();

            OlapScalarEntity<?> columnEntity = rowEntities.get(cc);
            column.addScalarEntity(columnEntity);
        }

        // These steps run only after every cell has been added, so the inferred type sees all
        // values of the column.
        column.inferType();
        column.compact();
        column.freeze();

        // setNaN runs only for JSON output, and serializeAsJson always passes json as true.
        if(json) {
            column.setNaN();
        }

        // Gson turns the column into a string, which jsonValue inserts raw into the output.
        String cellsJ = g.toJson(column);
        w.jsonValue(cellsJ);
    }
}
