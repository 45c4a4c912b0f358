/*
 * Holds one row of native values with its row number stored in slot 0 ahead of the data, and can
 * copy itself with the data slots reordered.
 */
package rallemex.iccube.builder.model.impl.table;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderBaseDataTableRow {
    private final Object[] javaNativeValues;

    public OlapBuilderBaseDataTableRow(int rowNb, Object[] javaNativeValues) {
        // Slot 0 holds the row number: rowNb 7 with ["a", "b"] gives [7, "a", "b"]; the caller's
        // array is copied, not kept.
        this.javaNativeValues = new Object[1 + javaNativeValues.length];
        this.javaNativeValues[0] = rowNb;
        System.arraycopy(javaNativeValues, 0, this.javaNativeValues, 1, javaNativeValues.length);
    }

    private OlapBuilderBaseDataTableRow(Object[] values) {
        this.javaNativeValues = values;
    }

    public Object[] getJavaNativeValues() {
        return javaNativeValues;
    }

    public List<String> values() {
        List<String> values = new ArrayList<>(javaNativeValues.length);
        for (int ii = 0; ii < javaNativeValues.length; ii++) {
            Object javaNativeValue = javaNativeValues[ii];
            // Null cells stay null in the string list, and slot 0 becomes the row number text.
            values.add(javaNativeValue != null ? javaNativeValue.toString() : null);
        }
        return values;
    }

    /**
     * positions[i] is the target data slot for source data slot i, and slot 0 stays put: positions
     * [1, 0] on [7, "a", "b"] gives [7, "b", "a"]. positions needs one entry per data value, or
     * the loop indexes past it.
     */
    public OlapBuilderBaseDataTableRow sort(int[] positions) {
        Object[] sValues = new Object[javaNativeValues.length];
        sValues[0] = javaNativeValues[0];
        for (int pos = 1; pos < sValues.length; pos++) {
            sValues[1 + positions[pos - 1]] = javaNativeValues[pos];
        }
        return new OlapBuilderBaseDataTableRow(sValues);
    }
}
