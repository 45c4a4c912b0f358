package rallemex.common.utils;

import rallemex.common.exception.CdRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.text.WordUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for handling of strings. This class is not to be confused with {@link org.apache.commons.lang3.StringUtils} which is all different!
 */
public abstract class CdStringUtils {

    public static final String              DOT                     = ".";
    public static final String              COLON                   = ":";
    /**
     * Shared by every formatter below; the static block makes the grouping separator an
     * apostrophe, so grouped output reads 1'234'567.
     */
    private static final DecimalFormatSymbols formatSymbols         = new DecimalFormatSymbols(Locale.ENGLISH);

    static {
        formatSymbols.setGroupingSeparator('\'');
    }

    /**
     * Always two decimals, no grouping, e.g. 3.14159 gives "3.14" and 2 gives "2.00".
     */
    public static String formatAverage(double value) {
        DecimalFormat df = new DecimalFormat("0.00", formatSymbols);
        return df.format(value);
    }

    /**
     * The value is a fraction: 0.1234 gives "12.34%" and 0.5 gives "50.0%" (one decimal is always
     * kept, a second only if non-zero).
     */
    public static String formatPercent(double value) {
        DecimalFormat df = new DecimalFormat("0.0#%", formatSymbols);
        return df.format(value);
    }

    /**
     * Mantissa keeps up to two decimals, e.g. 12345 gives "1.23E4".
     */
    public static String formatScientific(double value) {
        NumberFormat nf = new DecimalFormat("0.##E0", formatSymbols);
        return nf.format(value);
    }

    /**
     * Whole values print grouped ("1'000"); anything else in scientific form, e.g. 1234.5 gives
     * "1.23E+03". NaN never equals its cast, so it takes the second branch.
     */
    public static String formatForLogs(double value) {
        if (value == (long) value) {
            return formatNice((long) value);
        }
        else {
            // Uses the default locale, unlike the other formatters here, so the decimal separator
            // may differ between machines.
            return String.format("%.2E", value);
        }
    }

    /**
     * Groups by thousands with an apostrophe, e.g. 1234567 gives "1'234'567".
     */
    public static String formatNice(long value) {
        DecimalFormat df = new DecimalFormat("0", formatSymbols);
        df.setGroupingUsed(true);
        df.setGroupingSize(3);
        return df.format(value);
    }

    /**
     * Extracts the position between the given markers.
     *
     * @param value
     *         the value in which the markers have to be sought
     * @param begin
     *         the start marker
     * @param end
     *         the end marker
     * @return the text in between, possibly {@code null}
     */
    @Nullable
    public static String extract(String value, String begin, String end) {
        // If end occurred inside begin, the search for end could match inside the begin marker
        // itself, so the call is rejected up front.
        if (begin.contains(end)) {
            throw new CdRuntimeException("end [" + end + "] should not be contained in begin [" + begin + "]");
        }
        int indexBegin = value.indexOf(begin);
        // When begin is absent, indexBegin is -1 and this searches from the start; the check below
        // still returns null.
        int indexEnd   = value.indexOf(end, indexBegin);
        if (indexEnd == -1 || indexBegin == -1) {
            return null;
        }
        else if (indexEnd <= indexBegin) {
            return "";
        }
        else {
            // Markers are excluded, e.g. "a[bc]d" with "[" and "]" gives "bc". Only the first
            // begin and the first end after it are used.
            return value.substring(indexBegin + begin.length(), indexEnd);
        }
    }

    /**
     * Multiplies the given char by a number of times.
     *
     * @param times
     *         the number of times
     * @param ch
     *         the char
     * @return the multiplied string
     */
    public static String multiply(int times, char ch) {
        StringBuilder builder = new StringBuilder();
        // Zero or a negative count gives an empty string.
        for (int i = 0; i < times; i++) {
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Whether the string is not empty. See {@link #isEmpty(String)}.
     *
     * @param string
     *         the string to test
     * @return whether it is not empty
     */
    @Contract("null -> false")
    public static boolean isNotEmpty(@Nullable String string) {
        return !isEmpty(string);
    }

    /**
     * Whether the string is empty. Any whitespace, carriage returns and tabs count as empty.
     *
     * @param string
     *         the string to test
     * @return whether it is empty
     */
    @Contract("null -> true")
    public static boolean isEmpty(@Nullable String string) {
        if (isStrictlyEmptyOrNull(string)) {
            return true;
        }

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // Tab is already whitespace for Character.isWhitespace, so the second test adds
            // nothing.
            if (!(Character.isWhitespace(c) || c == 0x009)) return false;
        }
        return true;
    }

    /**
     * Whether the string is neither null nor blank.
     *
     * @param string
     *         the string to test
     * @return whether it is not empty
     */
    @Contract("null -> false")
    public static boolean isNotNullAndNotBlank(@Nullable String string) {
        return !isNullOrBlank(string);
    }

    /**
     * Whether the string is null or blank.
     *
     * @param string
     *         the string to test
     * @return whether it is blank
     */
    @Contract("null -> true")
    public static boolean isNullOrBlank(@Nullable String string) {
        // String.isBlank uses Character.isWhitespace too, so this agrees with isEmpty except that
        // null is handled here.
        return (string == null || string.isBlank());
    }

    /**
     * Whether the string is empty or null (empty is a strict check as spaces, carriage returns and tabs are not empty)
     *
     * @param string
     *         the string to test
     * @return whether it is empty or null
     */
    @Contract("null -> true")
    public static boolean isStrictlyEmptyOrNull(@Nullable String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Changes any given string into its camel form (ab_cd to ab_Cd). It lowers the string and changes the letter that follows the switcher char to upper case; the
     * switcher itself is kept. A string mixing spaces, lower and upper case letters is returned trimmed but otherwise unchanged.
     *
     * @param string
     *         the string to transform
     * @param switcher
     *         the char used to switch to upper case
     * @return the camelified string
     */
    public static String toCamel(String string, char switcher) {
        string = string.trim();

        // Returns unchanged only if the string holds a space, a lowercase letter and an uppercase
        // letter at once, e.g. "Foo bar".
        boolean keepAsItIs = testForEach(string, (c) -> Character.isSpaceChar(c)) && testForEach(string, (c) -> Character.isLowerCase(c)) && testForEach(string, (c) -> Character.isUpperCase(c));
        if (keepAsItIs) {
            return string;
        }

        StringBuilder buffer = new StringBuilder();

        boolean nextUpper = false;
        for (int i = 0; i < string.length(); i++) {
            char charAt = string.charAt(i);
            // Only the char right after a switcher is raised; a second switcher in a row resets
            // nextUpper, e.g. "AB__CD" with '_' gives "ab__cd".
            buffer.append(nextUpper ? Character.toUpperCase(charAt) : Character.toLowerCase(charAt));
            nextUpper = charAt == switcher;
        }
        return buffer.toString();
    }

    /**
     * Whether the first letter of the string is not in lower case and no other letter is in upper case, e.g. Abc. It can contain other characters, such as numbers etc.
     *
     * @param string
     *         the string to test
     * @return whether it is camel
     */
    public static boolean isCamel(String string) {
        // An empty string, or one without letters, counts as camel.
        for (int i = 0; i < string.length(); i++) {
            char charAt = string.charAt(i);
            if (Character.isLetter(charAt)) {
                if (i == 0) {
                    if (Character.isLowerCase(charAt)) return false;
                }
                else {
                    if (Character.isUpperCase(charAt)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Whether not a single letter in the string is in lower case.
     *
     * @param string
     *         the string to test
     * @return whether the string is all in upper case
     */
    public static boolean isAllLetterUpperCase(String string) {
        for (int i = 0; i < string.length(); i++) {
            char charAt = string.charAt(i);
            if (Character.isLetter(charAt)) {
                if (!Character.isUpperCase(charAt)) return false;
            }
        }
        return true;
    }

    /**
     * Whether not a single letter in the string is in upper case.
     *
     * @param string
     *         the string to test
     * @return whether the string is all in lower case
     */
    public static boolean isAllLetterLowerCase(String string) {
        for (int i = 0; i < string.length(); i++) {
            char charAt = string.charAt(i);
            if (Character.isLetter(charAt)) {
                if (!Character.isLowerCase(charAt)) return false;
            }
        }
        return true;
    }

    /**
     * Counts and returns the number of letters of the string.
     *
     * @param string
     *         the string to process
     * @return the number of letters
     */
    public static int countLetters(String string) {
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            char charAt = string.charAt(i);
            if (Character.isLetter(charAt)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts and returns the number of chars contained in the lookup string.
     *
     * @param string
     *         the string to process
     * @param lookup
     *         the lookup chars
     * @return the number of chars
     */
    public static int countCharMatches(String string, String lookup) {
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            char charAt = string.charAt(i);
            // Each char of the string is counted at most once even if lookup repeats it.
            for (int ii = 0; ii < lookup.length(); ii++) {
                if (charAt == lookup.charAt(ii)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Converts the multi line text to a single line text.
     *
     * @param text
     *         the multi line text to convert
     * @param prependSpace
     *         whether a space should be inserted between each merged line
     * @return the single line text
     * @throws CdRuntimeException
     *         in case the reader could not go through the text
     */
    public static String asSingleLine(String text, boolean prependSpace) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new StringReader(text));
            String line;
            // readLine splits on \n, \r or \r\n and drops the terminators, so "a\nb" gives "ab",
            // or " a b" with prependSpace (note the leading space).
            while ((line = in.readLine()) != null) {
                if (prependSpace) {
                    sb.append(' ');
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException ex) {
            // A StringReader does not fail on read, so this path is not expected in practice.
            throw new CdRuntimeException(ex, "Could not process as single line : " + ex.getMessage());
        }
    }

    /**
     * Formats the value in a nice readable way by adding "'" every thousand.
     *
     * @param value
     *         the value to format at a nice format
     * @param formerValue
     *         optionally the previous value to compute the delta of, if less than 0 just the value is returned
     * @return the nice value, e.g. 1'000'000 or 2'000'000(+1'000'000) for instance
     */
    public static String formatNice(int value, int formerValue) {
        String res = formatNice(value);
        // A negative formerValue means there is no previous value. The delta is always shown with
        // "+", e.g. 2000 and 500 give "2'000(+1'500)", and 500 and 2000 give "500(+-1'500)".
        return formerValue < 0 ? res : res + "(+" + formatNice(value - formerValue) + ")";
    }

    public static String formatNice(long value, long formerValue) {
        String res = formatNice(value);
        return formerValue < 0 ? res : res + "(+" + formatNice(value - formerValue) + ")";
    }

    /**
     * Returns what follows the last match of regExp, or the whole string if none matches; e.g.
     * "a.b.c" with "\\." gives "c".
     */
    public static String getAfterLast(String dbName, String regExp) {
        Matcher matcher = Pattern.compile(regExp).matcher(dbName);
        int     end     = 0;
        while (matcher.find()) {
            end = matcher.end();
        }
        return dbName.substring(end);
    }

    /**
     * Removes the quotes (like in table name and so on).
     *
     * @param value
     *         the value to remove the quotes from, e.g. {@code "pb"}
     * @return the string without the quotes e.g. pb
     */
    public static String removeQuotes(String value) {
        // Removes at most one leading and one trailing double quote; inner quotes are kept.
        return value.replaceAll("^\"|\"$", "");
    }

    /**
     * Calculates the similarity (a number between 0 and 1) between two strings, ignoring case. So it returns 1 whenever the two strings are exactly the same and 0 when they have no similarities.
     *
     * @param s1
     *         the first string to compare
     * @param s2
     *         the second string to compare
     * @return the similarity between 0 and 1
     */
    public static double similarity(String s1, String s2) {
        String longer = s1;
        String shorter = s2;

        // Distance is measured against the longer length, so the result falls between 0 and 1.
        if (s1.length() < s2.length()) {
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        // Two empty strings count as identical.
        if (longerLength == 0) {
            return 1.0;
        }
        // E.g. "kitten" and "sitting": distance 3, longer length 7, similarity 4/7, about 0.571.
        return (longerLength - computeEditDistance(longer, shorter)) / (double) longerLength;
    }

    /**
     * Levenshtein distance, case-insensitive, kept in one row of size s2.length()+1 instead of a
     * full matrix.
     */
    private static int computeEditDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();

        int[] costs = new int[s2.length() + 1];
        for (int ii = 0; ii <= s1.length(); ii++) {
            // lastValue holds the diagonal value before the current cell is overwritten.
            int lastValue = ii;
            for (int jj = 0; jj <= s2.length(); jj++) {
                if (ii == 0) {
                    costs[jj] = jj;
                }
                else if (jj > 0) {
                    int newValue = costs[jj - 1];
                    if (s1.charAt(ii - 1) != s2.charAt(jj - 1)) {
                        newValue = Math.min(Math.min(newValue, lastValue), costs[jj]) + 1;
                    }
                    // The cell to the left is written only after newValue has read it, which keeps
                    // the single row correct.
                    costs[jj - 1] = lastValue;
                    lastValue = newValue;
                }
            }
            if (ii > 0) {
                // The last column is written here because the inner loop only writes one cell
                // behind.
                costs[s2.length()] = lastValue;
            }
        }
        return costs[s2.length()];
    }

    @Nullable
    public static String asNull(@Nullable String str) {
        return CdStringUtils.isNullOrBlank(str) ? null : str;
    }

    /**
     * Replaces all strings matching the pattern.
     *
     * @param string
     *         the string to process
     * @param search
     *         the regexp to search in the string
     * @param replacement
     *         the replacement pattern
     * @return the string with all matches replaced
     */
    public static String replaceAllNotInSimpleQuote(String string, Pattern search, String replacement) {
        // Despite the name, matches inside single quotes are replaced like any other.
        Matcher matcher = search.matcher(string);
        return matcher.replaceAll(replacement);
    }

    /**
     * Transforms a string that can have spaces or _ into capitalized words separated by spaces.
     *
     * @param value
     *         the string to transforms
     * @return a capitalized String whose words are separated by spaces
     */
    public static String camelCase(String value) {
        value = value.trim();

        // Same early return as in toCamel: a string that has a space, a lowercase and an uppercase
        // letter is kept.
        boolean keepAsItIs = testForEach(value, (c) -> Character.isSpaceChar(c)) && testForEach(value, (c) -> Character.isLowerCase(c)) && testForEach(value, (c) -> Character.isUpperCase(c));
        if (keepAsItIs) {
            return value;
        }

        // Reached only when value is empty, since non-blank input passed the check above or goes
        // on.
        if (isNullOrBlank(value)) return value;

        char[] delimiters = new char[] {'_', ' '};
        boolean hasDelimiters = hasDelimiters(delimiters, value);
        if (!hasDelimiters) {
            boolean isUpperLowerMixed = isUpperLowerMixed(value);
            // A single word mixing cases is split on uppercase letters, e.g. "fooBar" gives "Foo
            // Bar".
            if (isUpperLowerMixed == true) {
                value = addSeparator(value);
                return value;
            }
        }
        // E.g. "HELLO_world" gives "Hello World".
        value = WordUtils.capitalizeFully(value, delimiters);
        value = value.replace("_", " ");
        return value;
    }

    private static String addSeparator(String value) {
        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < value.length(); ii++) {
            final char cc = value.charAt(ii);
            if (ii == 0) {
                sb.append(Character.toUpperCase(cc));
            }
            else if (Character.isUpperCase(cc)) {
                sb.append(' ');
                sb.append(cc);
                // Once the rest is uppercase the remaining chars are copied as they are, so
                // "parseXML" gives "Parse XML" and not "Parse X M L".
                if (isUpperCase(value, ii + 1)) {
                    for (int zz = ii + 1; zz < value.length(); zz++) {
                        sb.append(value.charAt(zz));
                    }
                    break;
                }
            }
            else {
                sb.append(cc);
            }
        }
        return sb.toString();
    }

    private static boolean isUpperCase(String value, int from) {
        for (int ii = from; ii < value.length(); ii++) {
            final char cc = value.charAt(ii);
            if (Character.isLowerCase(cc)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isUpperLowerMixed(String value) {
        boolean hasUpper = false;
        boolean hasLower = false;
        for (int ii = 0; ii < value.length(); ii++) {
            final char cc = value.charAt(ii);
            // Anything that is not uppercase, digits and symbols too, counts as lower, so "A1"
            // counts as mixed.
            if (Character.isUpperCase(cc)) hasUpper = true;
            else hasLower = true;

            if (hasUpper && hasLower) return true;
        }
        return false;
    }

    private static boolean hasDelimiters(char[] delimiters, String value) {
        for (int ii = 0; ii < value.length(); ii++) {
            final char cc = value.charAt(ii);
            if (isDelimiter(delimiters, cc)) return true;
        }
        return false;
    }

    private static boolean isDelimiter(char[] delimiters, char c) {
        for (int ii = 0; ii < delimiters.length; ii++) {
            if (c == delimiters[ii]) return true;
        }
        return false;
    }

    /**
     * Hash the given string with a SHA512 algorithm.
     *
     * @param str
     *         the string to hash
     * @return the hashed string
     */
    public static String getSHA512Hash(String str) {
        // Encodes the string in UTF-8 before hashing; the result is 88 Base64 chars for the
        // 64-byte digest.
        return Base64.getEncoder().encodeToString(DigestUtils.sha512(str));
    }

    /**
     * Builds a string for the given iterable by applying the given separator and max limit. Every element, including null ones, counts towards the limit.
     *
     * @param sb
     *         the string builder
     * @param iter
     *         the iterable to build the string for
     * @param separator
     *         the separator to use between each values
     * @param limit
     *         the max number of size allowed. Set to -1 for no limit
     * @param limitText
     *         the text representing the limit
     */
    public static void join(StringBuilder sb, Iterable<?> iter, String separator, String limitText, int limit) {
        int count = 0;
        for (Object o : iter) {
            // The separator comes before the limit check, so the truncated output ends with
            // separator followed by limitText.
            if (count++ != 0) sb.append(separator);
            // With limit 3 only two items print, then limitText: "a, b, ..." for a,b,c,d. A limit
            // of 0 or 1 prints limitText at once.
            if (limit != -1 && count >= limit) {
                sb.append(limitText);
                break;
            }
            sb.append(o);
        }
    }

    /**
     * Generates a string of the given number of spaces.
     *
     * @param count
     *         the number of occurrences of space chars
     * @return the spaces
     */
    public static String spaces(int count) {
        // A negative count makes the format string invalid and throws.
        if (count == 0) return "";
        return String.format("%1$" + count + "s", "");
    }

    /**
     * Returns the first of the given names that is neither null nor blank.
     *
     * @param names
     *         the names to check values of
     * @return the first non-null and non-blank string, or null if there is none.
     */
    public static String coalesceEmpty(String... names) {
        if (names == null) return null;

        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (CdStringUtils.isNotNullAndNotBlank(name)) {
                return name;
            }
        }
        return null;
    }

    public static <T> String join(String delimiter, Iterable<T> list, Function<T, String> converter) {
        StringJoiner joiner = new StringJoiner(delimiter);

        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            T t = iterator.next();
            // Each converted value goes in as it is; a null result is joined as "null".
            joiner.add(converter.apply(t));
        }
        return joiner.toString();
    }

    /**
     * Returns true if any char matches, not only if all do.
     */
    public static boolean testForEach(String str, Predicate<Character> vistor) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (vistor.test(chars[i])) return true;
        }
        return false;
    }
}
