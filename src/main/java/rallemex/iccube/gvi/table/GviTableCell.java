/*
 * Wraps one GviValue: a String becomes a text value, a Map becomes an object value, and a given
 * GviValue is kept as is; the cell's type is that value's type.
 */
package rallemex.iccube.gvi.table;

import java.util.Map;

/**
 * Value Object for json.
 */
public class GviTableCell {

    private GviValue value;

    public GviTableCell(String value) {
        this.value = new GviTextValue(value);
    }

    public GviTableCell(Map value) {
        this.value = new GviObjectValue(value);
    }

    public GviTableCell(GviValue value) {
        this.value = value;
    }

    public String getType() {
        return this.value.getType();
    }
}
