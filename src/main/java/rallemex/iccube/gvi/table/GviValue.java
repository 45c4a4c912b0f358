/*
 * Base type for typed cell values. getNullValueFromValueType maps "STRING" and "OBJECT" to each
 * subclass's shared null instance and throws for any other type, which makes GviTable fail when it
 * pads such a column.
 */
package rallemex.iccube.gvi.table;

public abstract class GviValue {

    public abstract String getType();

    public static GviValue getNullValueFromValueType(String type) {
        GviValue nullValue;
        switch (type) {
            case "STRING":
                nullValue = GviTextValue.getNullValue();
                break;
            case "OBJECT":
                nullValue = GviObjectValue.getNullValue();
                break;
            default:
                throw new RuntimeException("unexpected type : " + type);
        }
        return nullValue;
    }
}
