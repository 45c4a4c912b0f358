/*
 * Resolves message tags against Java resource bundles and formats them with String.format. When a
 * bundle, key or pattern is missing it falls back to the tag text plus the argument list. There
 * are two ways in: by bundle name, or by a localization class whose name and class loader locate
 * the bundle, with alternate classes tried in order. doTranslate does the lookup and format
 * applies the arguments; both return a LocalizedValue whose onError flag drives the fallback
 * chain. The caller-owned missings set records unresolved tags and makes later lookups of those
 * tags skip the bundle.
 */
package rallemex.common.babylon;

import rallemex.common.utils.CdStringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class CdBabylonUtils {
    public static String translate(final Locale locale, final String bundleName, final String tag, final Serializable ... arguments) {
        return translate(Collections.emptySet(), locale, bundleName, null, tag, arguments);
    }

    public static String translate(final Set<String> missings, final Locale locale, final String bundleName, @Nullable final ClassLoader classLoader, final String tag, final Serializable  ... arguments) {
        try {
            final LocalizedValue value = doTranslate(missings, locale, bundleName, classLoader, tag, arguments);
            return value.value;
        }
        catch(final MissingResourceException ex) {
            final LocalizedValue value = formatOnError(tag, arguments);
            return value.value;
        }
    }

    /**
     * Tries the primary class, then each alternate in list order, and the first result without
     * onError wins. When all of them fail, the tag joins missings and the primary's fallback text
     * is returned, e.g. "title [x]" for tag title with argument x.
     */
    public static String translate(final Set<String> missings, final Locale locale, final Class localization, final List<Class> alternateLocalizations, final String tag, final Serializable ... arguments) {
        final LocalizedValue localized = translate(missings, locale, localization, tag, arguments);
        if(!localized.onError) {
            return localized.value;
        }

        if(alternateLocalizations.isEmpty()) {
            missings.add(tag);
            return localized.value;
        }

        for(final Class alternateLocalization : alternateLocalizations) {
            final LocalizedValue alternate = translate(missings, locale, alternateLocalization, tag, arguments);
            if(!alternate.onError) {
                return alternate.value;
            }
        }

        missings.add(tag);
        return localized.value;
    }

    private static LocalizedValue translate(final Set<String> missings, final Locale locale, final Class localization, final String tag, final Serializable  ... arguments) {
        final String bundle = localization.getName();
        final ClassLoader cl = localization.getClassLoader();

        try {
            return doTranslate(missings, locale, bundle, cl, tag, arguments);
        }
        catch (final MissingResourceException ex) {
            return formatOnError(tag, arguments);
        }
    }

    private static LocalizedValue doTranslate(final Set<String> missings, final Locale locale, final String bundleName, @Nullable final ClassLoader classLoader, final String tag, final Serializable  ... arguments) {
        if(CdStringUtils.isNullOrBlank(tag)) {
            return new LocalizedValue("", false);
        }

        final ResourceBundle bundle = getResourceBundle(locale, bundleName, classLoader);

        try {
            String format;
            // A tag already in missings skips the bundle and uses the tag instance as its own
            // pattern. With no arguments it comes back as plain tag text marked not in error, so
            // no alternates are tried for it.
            if(missings.contains(tag)) {
                format = tag;
            }
            else {
                format = bundle.getString(tag);
                // A blank bundle value is treated like no value, so the tag instance becomes the
                // pattern.
                if(format != null && format.trim().length() == 0) {
                    format = tag;
                }
            }

            if(arguments != null && arguments.length > 0) {
                return format(locale, tag, format, arguments);
            }
            else {
                return new LocalizedValue(format, false);
            }
        }
        catch (final MissingResourceException ignored) {
            String format = tag;
            if(arguments != null && arguments.length > 0) {
                final LocalizedValue localized = format(locale, tag, format, arguments);
                return new LocalizedValue(localized.value, true);
            }
            else {
                return new LocalizedValue(format, true);
            }
        }
    }

    private static LocalizedValue format(final Locale locale, final String tag, final String format, final Serializable  ... arguments) {
        LocalizedValue formattedTagValue;
        // This is a reference comparison: when the pattern is the tag object itself there is no
        // real pattern, so the arguments are appended instead. Example: "Hello %s" with "Bob"
        // gives "Hello Bob", while "%d" with "Bob" throws IllegalFormatException and gives
        // "greeting [Bob]" for tag greeting.
        if(tag != format) {
            try {
                formattedTagValue = new LocalizedValue(String.format(locale, format, (Object[])arguments), false);
            }
            catch(final IllegalFormatException ex) {
                formattedTagValue = formatOnError(tag, arguments);
            }
        }
        else {
            formattedTagValue = formatOnError(tag, arguments);
        }
        return formattedTagValue;
    }

    private static LocalizedValue formatOnError(final String format, final Serializable    ... arguments) {
        return new LocalizedValue(translateWithNoResourceBundle(format, arguments), true);
    }

    public static String translateWithNoResourceBundle(final String format, final Serializable  ... arguments) {
        if(arguments == null || arguments.length == 0) {
            return format;
        }

        // Example: "save" with arguments 1 and "a" gives "save [1, a]".
        return format + " " + Arrays.toString(arguments);
    }

    /**
     * Tries the requested locale, then English, and rethrows the first exception if both fail. A
     * null class loader selects the getBundle overload that takes none.
     */
    public static ResourceBundle getResourceBundle(final Locale locale, final String bundleName, @Nullable final ClassLoader classLoader) {
        try {
            if(classLoader != null) {
                return ResourceBundle.getBundle(bundleName, locale, classLoader);
            }
            else {
                return ResourceBundle.getBundle(bundleName, locale);
            }
        }
        catch(final MissingResourceException ex) {
            try {
                if(classLoader != null) {
                    return ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
                }
                else {
                    return ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
                }
            }
            catch(final MissingResourceException ignored) {
                throw ex;
            }
        }
    }

    static class LocalizedValue {
        final String value;
        final boolean onError;

        LocalizedValue(final String value, final boolean onError) {
            // Every value is trimmed and null becomes empty, so trailing spaces in bundle text are
            // lost.
            this.value = value != null ? value.trim() : "";
            this.onError = onError;
        }
    }
}
