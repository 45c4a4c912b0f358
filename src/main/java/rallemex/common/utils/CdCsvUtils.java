/*
 * Unescapes Java-style escape sequences, returning a lone backslash unchanged instead of passing
 * it to commons-text.
 */
package rallemex.common.utils;

import org.apache.commons.text.StringEscapeUtils;

public abstract class CdCsvUtils {

    private CdCsvUtils() {
    }

    public static String unescapeJava(String str) {
        if ("\\".equals(str)) {
            return str;
        }

        return StringEscapeUtils.unescapeJava(str);
    }
}
