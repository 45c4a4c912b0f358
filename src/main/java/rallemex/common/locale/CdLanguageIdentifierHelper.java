/*
 * Builds, once, static lookup tables that link each language identifier enum constant to a JVM
 * Locale and back, and answers lookups against them. A separate command-line path reads a
 * semicolon-separated resource file and prints enum constant declarations from it. setup() must
 * run before any lookup, because the maps start empty and lookups find nothing until it fills
 * them. setup() matches each constant to an available Locale through a three-step fallback and
 * records unmatched constants as invalid. main() chains parse(), which fills blank cells from the
 * row above, to the printer.
 */
package rallemex.common.locale;

import rallemex.common.utils.CdResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class CdLanguageIdentifierHelper {
    public final static Logger LOGGER = Logger.getLogger("icCube.general");

    /**
     * Constant-to-Locale matches found by setup(); constants with no match are absent here and are
     * listed in invalidIdentifiers instead.
     */
    private final static Map<CdLanguageIdentifier, Locale> allLocales = new HashMap<>();
    /**
     * Reverse lookup keyed both by the constant's position as decimal text and by
     * Locale.toString(); when two constants map to the same locale string, the one processed later
     * wins.
     */
    private final static Map<String, CdLanguageIdentifier> allIdentifiers = new HashMap<>();
    /**
     * Keyed by the language and country codes joined with a hyphen, e.g. codes "en" and "US" give
     * "en-US".
     */
    private final static Map<String, Locale> allLocalesPerPreferredLanguage = new HashMap<>();
    /**
     * Keyed by the constant's country code alone; the value is whichever available locale with
     * that country was seen last, not necessarily the constant's own match.
     */
    private final static Map<String, Locale> allLocalesPerUsageLocation = new HashMap<>();

    private final static Set<CdLanguageIdentifier> invalidIdentifiers = new HashSet<>();
    /**
     * Guards setup() so the tables are built at most once.
     */
    private static boolean initialized = false;


    public static synchronized void setup() {
        if (initialized) {
            return;
        }

        // Set before the work starts, so every later call returns at once.
        initialized = true;

        // availableLocales is keyed by Locale.toString() such as "fr_CA";
        // availableLocalesByCountries keeps only the last locale seen for each country, and
        // locales with no country all share the empty-string key.
        final Map<String, Locale> availableLocales = new HashMap<>();
        final Map<String, Locale> availableLocalesByCountries = new HashMap<>();

        for (Locale availableLocale : Locale.getAvailableLocales()) {
            final String key = availableLocale.toString();
            availableLocales.put(key, availableLocale);
            availableLocalesByCountries.put(availableLocale.getCountry(), availableLocale);
        }

        final CdLanguageIdentifier[] identifiers = CdLanguageIdentifier.class.getEnumConstants();

        for (CdLanguageIdentifier identifier : identifiers) {
            // The three special constants have no fixed locale; toJavaLocale resolves them at call
            // time instead.
            if ((identifier != CdLanguageIdentifier.Neutral) && (identifier != CdLanguageIdentifier.UserDefault) && (identifier != CdLanguageIdentifier.SystemDefault)) {
                String languageCode = identifier.getLanguageCode();
                String countryCode = identifier.getCountryCode();
                // Exact match first, using the same underscore form that Locale.toString()
                // produces: "de" and "AT" look up "de_AT".
                Locale locale = availableLocales.get(languageCode + "_" + countryCode);

                // When the exact pair is missing, try any locale with the same country, possibly
                // in another language, then the bare language code such as "de".
                if (locale == null) {
                    // Fallback strategy !

                    locale = availableLocalesByCountries.get(countryCode);

                    if (locale == null) {
                        locale = availableLocales.get(languageCode);

                        // And locale will be null if not found !
                    }

                }

                if (locale != null) {
                    allLocales.put(identifier, locale);
                    // Position stored as decimal text so that getIdentifier can accept either that
                    // number or a locale name.
                    allIdentifiers.put("" + identifier.getPosition(), identifier);
                    allIdentifiers.put(locale.toString(), identifier);
                    allLocalesPerPreferredLanguage.put(languageCode + "-" + countryCode, locale);
                }

                // Filled independently of the match above, so a country can be resolvable here
                // even when its constant ends up invalid.
                Locale cLocale = availableLocalesByCountries.get(countryCode);

                if (cLocale != null) {
                    allLocalesPerUsageLocation.put(countryCode, cLocale);
                }

                // Unmatched constants are logged and recorded so isInvalid can report them; they
                // are absent from every other table.
                if (locale == null) {
                    LOGGER.warn("Language identifier not supported :" + identifier);

                    invalidIdentifiers.add(identifier);
                }
            }
        }
    }

    /**
     * False for matched constants, for the three special ones that setup() skips, and for
     * everything before setup() has run.
     */
    public static boolean isInvalid(CdLanguageIdentifier id) {
        return invalidIdentifiers.contains(id);
    }

    /**
     * Neutral and UserDefault yield null, SystemDefault yields the caller's engine locale
     * unchanged, and any other constant yields its setup() match, or null when it has none.
     */
    @Nullable
    public static Locale toJavaLocale(final Locale olapEngineLocale, final CdLanguageIdentifier id) {
        if ((id == CdLanguageIdentifier.Neutral) || (id == CdLanguageIdentifier.UserDefault)) {
            return null;
        } else if (id == CdLanguageIdentifier.SystemDefault) {
            return olapEngineLocale;
        } else {
            final Locale locale = getJavaLocale(id);

            if (locale != null) {
                return locale;
            } else {
                return null;
            }
        }
    }

    /**
     * Null for the special constants, for invalid ones, or before setup() runs.
     */
    @Nullable
    public static Locale getJavaLocale(final CdLanguageIdentifier id) {
        return allLocales.get(id);
    }

    /**
     * Same lookup as getJavaLocale, returning the Locale.toString() form, e.g. "en_US".
     */
    @Nullable
    public static String getJavaLocaleName(final CdLanguageIdentifier id) {
        final Locale locale = allLocales.get(id);

        if (locale != null) {
            return locale.toString();
        } else {
            return null;
        }
    }

    /**
     * Accepts either a decimal position such as "12" or a locale string; both kinds of key share
     * one map.
     */
    @Nullable
    public static CdLanguageIdentifier getIdentifier(final String idOrJavaLocaleName) {
        final CdLanguageIdentifier id = allIdentifiers.get(idOrJavaLocaleName);

        return id;
    }

    /**
     * Expects the hyphen form such as "en-US", not the underscore form that getIdentifier takes.
     */
    @Nullable
    public static Locale getLocaleByPreferredLanguage(final String preferredLanguage) {
        final Locale locale = allLocalesPerPreferredLanguage.get(preferredLanguage);

        return locale;
    }

    /**
     * Looks up by bare country code; returns null when no available locale has that country.
     */
    public static Locale getLocaleByUsageLocation(final String usageLocation) {
        final Locale locale = allLocalesPerUsageLocation.get(usageLocation);

        return locale;
    }

    /**
     * Prints one enum constant declaration per data row to standard output.
     */
    public static void main(String[] args) throws IOException {
        final List<LanguageIdentifier> identifiers = parse();

        generatedCdLanguageIdentifierEnum(identifiers);
    }


    /**
     * Reads the resource as UTF-8, skips lines starting with "#", and requires exactly seven
     * semicolon-separated cells per line, of which only cells 0, 1 and 4 are used. Each row is
     * stored after its blanks are filled, so a value carries down through any run of blank cells
     * below it.
     */
    public static List<LanguageIdentifier> parse() throws IOException {
        final List<LanguageIdentifier> identifiers = new ArrayList<>();
        final InputStream in = CdResourceUtils.getResourceAsStream(CdLanguageIdentifierHelper.class, "CdLanguageIdentifier.csv");
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
        String[] previousParts = null;

        String line;

        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("#")) {
                final String[] parts = line.split(";");

                // Any malformed line aborts the whole parse with a RuntimeException.
                if (parts.length != 7) {
                    throw new RuntimeException("Ouch!");
                }

                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                }

                int code = parseCode(previousParts, parts);
                String languageName = parseLanguageName(previousParts, parts);
                String languageCode = parseLanguageCode(previousParts, parts);
                String countryName = parseCountryName(previousParts, parts);
                String countryCode = parseCountryCode(previousParts, parts);

                identifiers.add(new LanguageIdentifier(code, languageName, languageCode, countryName, countryCode));

                previousParts = parts;
            }
        }

        return identifiers;
    }

    /**
     * An empty cell takes the value from the same column of the previous row and is written back
     * into parts, so the following row can inherit it as well.
     */
    private static String setupPart(String[] previousParts, String[] parts, int pos) {
        if (parts[pos].isEmpty()) {
            if (previousParts[pos] != null) {
                parts[pos] = previousParts[pos];
            } else {
                throw new RuntimeException("Ouch!");
            }
        }

        return parts[pos];
    }

    /**
     * Skips the first two characters and reads the rest as hexadecimal: "0x1A" gives 26.
     */
    private static int parseCode(String[] previousParts, String[] parts) {
        String part = setupPart(previousParts, parts, 0);

        return Integer.parseInt(part.substring(2), 16);
    }

    /**
     * Cell 1 has the form "Name (code)"; the name is the trimmed text before the first "(" and
     * must be non-empty.
     */
    private static String parseLanguageName(String[] previousParts, String[] parts) {
        String part = setupPart(previousParts, parts, 1);
        int paren = part.indexOf("(");

        if (paren == -1) {
            throw new RuntimeException("Ouch!");
        }

        String name = part.substring(0, paren).trim();

        if (name.isEmpty()) {
            throw new RuntimeException("Ouch!");
        }

        return name;
    }

    /**
     * Takes the trimmed text between the first "(" and the first ")" of cell 1, e.g. "English
     * (en)" gives "en"; a missing parenthesis or an empty code throws.
     */
    private static String parseLanguageCode(String[] previousParts, String[] parts) {
        String part = setupPart(previousParts, parts, 1);
        int openParen = part.indexOf("(");

        if (openParen == -1) {
            throw new RuntimeException("Ouch!");
        }

        int closeParen = part.indexOf(")");

        if (closeParen == -1) {
            throw new RuntimeException("Ouch!");
        }

        String code = part.substring(openParen + 1, closeParen).trim();

        if (code.isEmpty()) {
            throw new RuntimeException("Ouch!");
        }

        return code;
    }

    /**
     * Same rule as parseLanguageName, applied to cell 4.
     */
    private static String parseCountryName(String[] previousParts, String[] parts) {
        String part = setupPart(previousParts, parts, 4);

        int paren = part.indexOf("(");

        if (paren == -1) {
            throw new RuntimeException("Ouch!");
        }

        String name = part.substring(0, paren).trim();

        if (name.isEmpty()) {
            throw new RuntimeException("Ouch!");
        }

        return name;
    }

    /**
     * Same rule as parseLanguageCode, applied to cell 4.
     */
    private static String parseCountryCode(String[] previousParts, String[] parts) {
        String part = setupPart(previousParts, parts, 4);

        int openParen = part.indexOf("(");

        if (openParen == -1) {
            throw new RuntimeException("Ouch!");
        }

        int closeParen = part.indexOf(")");

        if (closeParen == -1) {
            throw new RuntimeException("Ouch!");
        }

        String name = part.substring(openParen + 1, closeParen).trim();

        if (name.isEmpty()) {
            throw new RuntimeException("Ouch!");
        }

        return name;
    }

    private static void generatedCdLanguageIdentifierEnum(List<LanguageIdentifier> identifiers) {
        for (LanguageIdentifier identifier : identifiers) {
            System.out.println("@XmlEnumValue(\"" + identifier.code + "\")" + identifier.escapedLanguageName() + "_" + identifier.escapedCountryName() + "(" + identifier.code + ",\"" + identifier.languageCode + "\",\"" + identifier.countryCode + "\"),");
        }
    }


    /**
     * One parsed row; when cells were blank, its fields hold the values inherited from the rows
     * above.
     */
    static class LanguageIdentifier {
        final int code;
        final String languageName;
        final String languageCode;
        final String countryName;
        final String countryCode;

        public LanguageIdentifier(int code, String languageName, String languageCode, String countryName, String countryCode) {
            this.code = code;
            this.languageName = languageName;
            this.languageCode = languageCode;
            this.countryName = countryName;
            this.countryCode = countryCode;
        }

        /**
         * Removes spaces, commas, periods and apostrophes, e.g. "St. Kitts" becomes "StKitts";
         * every other character is kept.
         */
        String escapedLanguageName() {
            return languageName.replace(" ", "").replace(",", "").replace(".", "").replace("'", "");
        }

        /**
         * Same stripping, applied to the country name.
         */
        String escapedCountryName() {
            return countryName.replace(" ", "").replace(",", "").replace(".", "").replace("'", "");
        }

    }
}
