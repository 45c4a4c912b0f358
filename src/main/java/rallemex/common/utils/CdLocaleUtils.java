/*
 * Offers helpers for locale fallback and lookup. isNotFallback tells whether a locale differs from
 * a fallback, to the precision the fallback sets. resolveNameForLocalizationLookup builds the
 * candidate names for a locale, most specific first, and caches them. fromName finds an installed
 * locale by its toString form. All callers share the cache, a ConcurrentHashMap.
 */
package rallemex.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public abstract class CdLocaleUtils {
    private static final Map<Locale, List<String>> cache = new ConcurrentHashMap<>();

    /**
     * Language is always compared; country and variant are compared only when the fallback sets
     * them. Fallback "en" against "en_US" gives false, since no country is set. Fallback "en_GB"
     * against "en_US" gives true, since the countries differ.
     */
    public static boolean isNotFallback(Locale fallbackLocale, Locale locale) {
        String fallbackLanguage = fallbackLocale.getLanguage();
        String language = locale.getLanguage();
        if (!Objects.equals(fallbackLanguage, language)) {
            return true;
        } else {
            String fallbackCountry = fallbackLocale.getCountry();
            if (CdStringUtils.isNotNullAndNotBlank(fallbackCountry)) {
                String country = locale.getCountry();
                if (!Objects.equals(fallbackCountry, country)) {
                    return true;
                } else {
                    String fallbackVariant = fallbackLocale.getVariant();
                    if (CdStringUtils.isNotNullAndNotBlank(fallbackVariant)) {
                        String variant = locale.getVariant();
                        //noinspection RedundantIfStatement
                        if (!Objects.equals(fallbackVariant, variant)) {
                            return true;
                        }
                    }

                    return false;
                }
            } else {
                return false;
            }
        }
    }

    public static List<String> resolveNameForLocalizationLookup(Locale locale) {
        // Check and create are not atomic, so two threads may build lists for one locale, and the
        // last put wins. The cached list itself is returned, so changing it changes what every
        // later caller gets.
        List<String> cachedNames = cache.get(locale);
        if (cachedNames != null) {
            return cachedNames;
        } else {
            List<String> names = createAndCacheNameForLookup(locale);
            return names;
        }
    }

    private static List<String> createAndCacheNameForLookup(Locale locale) {
        List<String> names = new ArrayList<>();
        String language = locale.getLanguage();
        // A locale with no language gives an empty list that is not cached, so it is rebuilt on
        // each call.
        if (CdStringUtils.isNullOrBlank(language)) {
            return names; // no localization, return default name
        }

        String full = locale.toString();
        // For en_US, toString gives "en_US" and the rebuilt "en_US" below is dropped as a
        // duplicate, leaving ["en_US", "en"]. Forms with extra parts make the first entry differ
        // from the rebuilt one.
        add(names, full);

        String variant = locale.getVariant();
        String country = locale.getCountry();
        if (!CdStringUtils.isNullOrBlank(variant)) {
            if (!CdStringUtils.isNullOrBlank(country)) {
                add(names, language + '_' + country + '_' + variant);
            } else {
                add(names, language + "__" + variant);    // assuming special empty country
            }
        } else if (!CdStringUtils.isNullOrBlank(country)) {
            add(names, language + '_' + country);
        }

        add(names, language);

        cache.put(locale, names);

        return names;
    }

    /**
     * Keeps insertion order and skips duplicates with a linear contains, which is cheap for lists
     * of at most three names.
     */
    private static void add(List<String> names, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
    }

    @Nullable
    public static Locale fromName(String str) {
        if (CdStringUtils.isNullOrBlank(str)) {
            return null;
        }
        // Scans every installed locale on each call and matches toString exactly, so "en-US" or
        // "EN_us" give null.
        for (Locale locale : Locale.getAvailableLocales()) {
            String localeInternalName = locale.toString();
            if (localeInternalName.equals(str)) {
                return locale;
            }
        }

        return null;
    }

    /**
     * A null, blank or unmatched name gives defaultLocale.
     */
    public static Locale fromName(@Nullable String str, Locale defaultLocale) {
        Locale locale = null;
        if (CdStringUtils.isNotNullAndNotBlank(str)) {
            locale = fromName(str);
        }
        return locale != null ? locale : defaultLocale;
    }
}
