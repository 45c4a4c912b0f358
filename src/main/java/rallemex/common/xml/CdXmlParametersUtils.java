package rallemex.common.xml;

import rallemex.common.configuration.CdConfigurationUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Values of the XML definitions may hold parameters, ${name}, that are replaced by the system
 * property of that name, e.g. "${db.host}:5432".
 */
public abstract class CdXmlParametersUtils {

    private static final String PARAM_START = "${";

    private CdXmlParametersUtils() {
    }

    /**
     * Returns the value with its parameters replaced; null gives null.
     */
    @Nullable
    public static String replace(@Nullable String value) {
        // Values without "${" are returned as they are, without calling substVars.
        if (value == null || !value.contains(PARAM_START)) {
            return value;
        }
        return CdConfigurationUtils.substVars(value);
    }

    public static boolean startWithParam(@Nullable String value) {
        // Only the start is checked: "${db.host}:5432" gives true, and "host:${port}" gives false.
        return value != null && value.startsWith(PARAM_START);
    }
}
