package rallemex.iccube.olap.entity.properties;

import java.util.Locale;

/**
 * Key of a formatter cached in a statement: formatter name, locale and pattern.
 */
public record OlapFormatterKey(String name, Locale locale, String pattern) {
}
