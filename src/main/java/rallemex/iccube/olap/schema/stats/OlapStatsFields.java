/*
 * Collects rows of string fields and renders them as left-aligned columns. Each column is padded
 * to its widest value, the first column is set apart by " :: " and the other columns by ", ".
 */
package rallemex.iccube.olap.schema.stats;

import java.util.ArrayList;
import java.util.List;

public class OlapStatsFields {

    private final List<String[]> lines = new ArrayList<>();

    public void addFields(final String... fields) {
        this.lines.add(fields);
    }

    public void add(final List<String> fields) {
        this.lines.add(fields.toArray(new String[fields.size()-1]));
    }

    @Override
    public String toString() {
        if (this.lines.isEmpty()) {
            return "";
        }
        // The column count comes from the first row, so every row is expected to have at least
        // that many fields.
        final int[] fieldsMax = new int[this.lines.get(0).length];
        for (final String[] fields : this.lines) {
            for (int ii=0; ii<fields.length; ii++) {
                final String field = fields[ii];
                if (field.length() > fieldsMax[ii]) {
                    fieldsMax[ii] = field.length();
                }
            }
        }
        final StringBuilder formatSB = new StringBuilder();
        for (int ii=0; ii<fieldsMax.length; ii++) {
            if (ii == 1) {
                formatSB.append(" :: ");        //  separate 1st field from others
            } else if (ii > 1) {
                formatSB.append(", ");
            }
            // Example: column widths 15 and 9 build the format "%-15s :: %-9s", so every cell is
            // padded and lines can end with spaces.
            formatSB.append("%-" + fieldsMax[ii] + "s");
        }
        final String format = formatSB.toString();
        final StringBuilder sb = new StringBuilder();
        for (int ii=0; ii<this.lines.size(); ii++) {
            if (ii > 0) {
                sb.append("\n");
            }
            final String[] line = this.lines.get(ii);
            sb.append(String.format(format, (Object[])line));
        }
        return sb.toString();
    }

}
