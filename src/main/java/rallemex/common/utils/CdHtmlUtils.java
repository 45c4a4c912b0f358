/*
 * Replaces double and single quotes with HTML entities for use inside quoted attributes; a null
 * value stays null.
 */
package rallemex.common.utils;

import org.apache.commons.lang3.StringUtils;

public abstract class CdHtmlUtils {

    private static final String[] ATTR_FROM = {"\"", "'"};
    private static final String[] ATTR_TO = {"&quot;", "&#39;"};


    private CdHtmlUtils() {
    }

    public static String escapeAttribute(String value) {
        return StringUtils.replaceEach(value, ATTR_FROM, ATTR_TO);
    }
}
