package rallemex.iccube.gvi.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Value Object for json.
 * The {@link #value} MUST be a raw GVI UI object that obeys the appropriate schema.
 * The consumer of these objects is responsible of validating the arguments!
 */
public class GviObjectValue extends GviValue {

    /**
     * Shared placeholder used to fill OBJECT cells. It wraps one mutable map, so any change to
     * that map shows up in every cell that uses the placeholder.
     */
    private static final GviObjectValue NULL_VALUE = new GviObjectValue(new HashMap<>());
    private final Map value;

    /**
     * The map is stored as given, with no copy and no validation.
     */
    public GviObjectValue(Map value) {
        this.value = value;
    }

    @Override
    public String getType() {
        return "OBJECT";
    }

    /**
     * Returns the same shared instance on every call.
     */
    public static GviValue getNullValue() {
        return NULL_VALUE;
    }
}
