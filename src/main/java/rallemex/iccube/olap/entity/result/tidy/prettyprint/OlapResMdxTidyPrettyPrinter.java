/*
 * Renders a materialized table as fixed-width text on the given writer, one line per row, with
 * each cell prefixed by " | " and padded to its column's precomputed width. Widths are asked of
 * each column once, and then every header and data line reuses them. The block of header lines
 * (name, separator, type, sub-type, format string, separator) is printed just before data row 0.
 * So a table with columns but zero rows prints nothing at all, while a table with no columns
 * prints "no data".
 */
package rallemex.iccube.olap.entity.result.tidy.prettyprint;

import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableColumn;

import java.io.PrintWriter;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyPrettyPrinter {
    private final OlapResMdxTidyMaterializedTable table;
    private final PrintWriter out;

    public OlapResMdxTidyPrettyPrinter(OlapResMdxTidyMaterializedTable table, PrintWriter out) {
        this.table = table;
        this.out = out;
    }

    public void prettyPrint() {
        if (this.table.getColumnCount() == 0) {
            out.println("no data");
            return;
        }
        int columnCount = this.table.getColumnCount();
        int rowCount = this.table.getRowCount();
        // One width per column, taken from the column's own measure over the whole table; header
        // and data lines are padded to it.
        int[] maxWidths = new int[columnCount];

        for (int ii = 0; ii < maxWidths.length; ii++) {
            OlapResMdxTidyMaterializedTableColumn column = this.table.getColumn(ii);
            maxWidths[ii] = column.prettyPrintMaxWidth(this.table);
        }
        for (int rr = 0; rr < rowCount; rr++) {
            if (rr == 0) {
                prettyPrintRow(maxWidths, rr, OlapResMdxTidyPrettyPrinterHeader.NAME);
                prettyPrintRow(maxWidths, rr, OlapResMdxTidyPrettyPrinterHeader.SEPARATOR);
                prettyPrintRow(maxWidths, rr, OlapResMdxTidyPrettyPrinterHeader.TYPE);
                prettyPrintRow(maxWidths, rr, OlapResMdxTidyPrettyPrinterHeader.SUB_TYPE);
                prettyPrintRow(maxWidths, rr, OlapResMdxTidyPrettyPrinterHeader.FORMAT_STRING);
                prettyPrintRow(maxWidths, rr, OlapResMdxTidyPrettyPrinterHeader.SEPARATOR);
            }
            // A null header makes prettyPrintRow print the data cell of row rr instead of a header
            // cell.
            prettyPrintRow(maxWidths, rr, null);
        }
    }

    /**
     * The header, when not null, selects which header cell each column returns, and rr is then
     * ignored.
     */
    private void prettyPrintRow(int[] maxWidths, int rr, @Nullable OlapResMdxTidyPrettyPrinterHeader header) {
        int columnCount = this.table.getColumnCount();
        StringBuilder row = new StringBuilder();

        for (int cc = 0; cc < columnCount; cc++) {
            OlapResMdxTidyMaterializedTableColumn column = this.table.getColumn(cc);
            String value = header != null ? column.prettyPrintHeader(header) : column.prettyPrint(this.table, rr);

            row.append(" | ").append(value);
            // When a value is longer than the column width, padding is negative, so no spaces are
            // added and the line runs wide. For example, width 5 and value "ab" append " | ab"
            // plus three spaces.
            int padding = maxWidths[cc] - value.length();
            for (int p = 0; p < padding; p++) {
                row.append(" ");
            }
        }
        out.println(row);
    }
}
