/*
 * Renders a drillthrough result as fixed-width, comma-separated text: a block with the actual and
 * total row counts, a line of column identifiers, then one line per row with each cell's XMLA
 * string. Before anything is printed, setupWidths scans the header and every cell to find each
 * column's widest text, and print pads each field left-aligned to that width. A result without a
 * collection prints only BLANK, with no line break.
 */
package rallemex.iccube.olap.goodies.drillthrough.utils;

import rallemex.iccube.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollectionHeader;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollectionRow;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughResultPrettyPrinter {

    private final OlapResDrillthroughStatementDataSet result;

    public OlapDrillthroughResultPrettyPrinter(OlapResDrillthroughStatementDataSet result) {
        this.result = result;
    }

    public void print(final PrintWriter out) {
        if (result.getCollection() == null) {
            out.print("BLANK");
            return;
        }
        // The widths must be computed before any output, because one wide cell in a late row sets
        // the padding for its whole column.
        final List<Integer> widths = setupWidths();
        final OlapDrillthroughCollection collection = result.getCollection();
        final OlapDrillthroughCollectionHeader header = collection.getHeader();
        out.println("-");
        out.println("actual row count : " + collection.getActualCollectedRowsCount());
        out.println(" total row count : " + collection.getDrillthroughRowsCount());
        out.println("-");
        int pos = 0;
        for (String identifier : header.getIdentifiers()) {
            if (pos > 0) {
                out.print(",");
            }
            // The format string is built per column, so a width of 7 gives "%-7s" and turns "abc"
            // into "abc" followed by four spaces.
            out.print(String.format("%-" + widths.get(pos++) + "s", identifier));
        }
        out.println();
        out.println("-");
        for (OlapDrillthroughCollectionRow row : collection.getRows()) {
            final List<OlapScalarEntity> entities = row.getEntities();
            for (int idx = 0; idx < entities.size(); idx++) {
                if (idx > 0) {
                    out.print(",");
                }
                final OlapScalarEntity entity = entities.get(idx);
                final String str = entity.asXmlaString();
                // Widths are indexed by cell position and there is one width per header
                // identifier, so no row may have more entities than the header has identifiers.
                out.print(String.format("%-" + widths.get(idx) + "s", str));
            }
            out.println();
        }
        out.println();
    }

    private List<Integer> setupWidths() {
        final List<Integer> widths = new ArrayList<Integer>();
        final OlapDrillthroughCollection collection = result.getCollection();
        final OlapDrillthroughCollectionHeader header = collection.getHeader();
        for (String identifier : header.getIdentifiers()) {
            widths.add(identifier.length());
        }
        for (OlapDrillthroughCollectionRow row : collection.getRows()) {
            final List<OlapScalarEntity> entities = row.getEntities();
            for (int idx = 0; idx < entities.size(); idx++) {
                final OlapScalarEntity entity = entities.get(idx);
                final String str = entity.asXmlaString();
                final int setLen = str.length();
                // A column only grows here: with header "id" (width 2) and a cell "12345", the
                // width becomes 5.
                if (setLen > widths.get(idx)) {
                    widths.set(idx, setLen);
                }
            }
        }
        return widths;
    }
}
