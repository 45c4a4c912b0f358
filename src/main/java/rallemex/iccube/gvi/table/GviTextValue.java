/*
 * Text value of type "STRING"; its shared null instance holds an empty string and is what GviValue
 * returns for "STRING" columns.
 */
package rallemex.iccube.gvi.table;

/**
 * Value Object for json.
 */
public class GviTextValue extends GviValue {

    private static final GviTextValue NULL_VALUE = new GviTextValue("");

    private final String value;

    public GviTextValue(String value) {
        this.value = value;
    }

    @Override
    public String getType() {
        return "STRING";
    }

    public static GviValue getNullValue() {
        return NULL_VALUE;
    }
}
