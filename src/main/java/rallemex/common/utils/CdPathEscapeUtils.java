/*
 * Percent-escapes characters that are not allowed in file names, UUID-style names or simple path
 * segments, writing each one as % followed by two uppercase hex digits of its char code. The whole
 * names . and .. are escaped in full as well. The three unescape methods share one decoder. It
 * turns every valid %XX back into a character whatever set was used, and keeps any % that is not
 * followed by two hex digits.
 */
package rallemex.common.utils;

public abstract class CdPathEscapeUtils {

    private CdPathEscapeUtils() {
    }

    public static final char PERCENT = '%';

    /**
     * Every set includes % itself, so a literal % in the input is escaped and survives a round
     * trip.
     */
    public static final String FILE_ILLEGAL_CHARS = "%<>:\"/\\|?*";
    public static final String UUID_ILLEGAL_CHARS = "%/|";
    public static final String SIMPLE_PATH_ILLEGAL_CHARS = "%/";

    public static String escapeUuidName(String value) {
        return escapeIllegalChars(value, UUID_ILLEGAL_CHARS);
    }

    public static String unescapeUuidName(String value) {
        return unescapeIllegalChars(value);
    }

    public static String escapeSimplePathName(String value) {
        return escapeIllegalChars(value, SIMPLE_PATH_ILLEGAL_CHARS);
    }

    public static String unescapeSimplePathName(String value) {
        return unescapeIllegalChars(value);
    }

    public static String escapeFileName(String value) {
        return escapeIllegalChars(value, FILE_ILLEGAL_CHARS);
    }

    public static String unescapeFileName(String value) {
        return unescapeIllegalChars(value);
    }

    private static String escapeIllegalChars(String value, String illegal) {
        StringBuilder sb = new StringBuilder();

        if (value.equals(".")) {
            escapeIllegalChar(sb, '.');
        } else if (value.equals("..")) {
            escapeIllegalChar(sb, '.');
            escapeIllegalChar(sb, '.');
        } else {
            for (int cc = 0, len = value.length(); cc < len; ++cc) {
                char ch = value.charAt(cc);
                if (illegal.indexOf(ch) == -1) {
                    sb.append(ch);
                } else {
                    escapeIllegalChar(sb, ch);
                }
            }
        }

        final String escaped = sb.toString();
        return escaped;
    }

    private static void escapeIllegalChar(StringBuilder buffer, char ch) {
        buffer.append(PERCENT);
        // Example: '.' has code 46, so ch / 16 is 2 and ch % 16 is 14, giving %2E. Two digits
        // cover only codes below 256, which includes all of the listed characters.
        buffer.append(Character.toUpperCase(Character.forDigit(ch / 16, 16)));
        buffer.append(Character.toUpperCase(Character.forDigit(ch % 16, 16)));
    }

    private static String unescapeIllegalChars(String value) {
        StringBuilder sb = new StringBuilder();

        // Each pass copies the text before the next %, decodes the escape, and continues on the
        // rest of the string. A % in either of the last two positions ends the loop and is copied
        // literally.
        for (int cc = value.indexOf(PERCENT); cc > -1 && cc + 2 < value.length(); cc = value.indexOf(PERCENT)) {
            sb.append(value.toCharArray(), 0, cc);

            final int high = Character.digit(value.charAt(cc + 1), 16);
            final int low = Character.digit(value.charAt(cc + 2), 16);

            if (high > -1 && low > -1) {
                sb.append((char) (high * 16 + low));
                value = value.substring(cc + 3);
            } else {
                // It is not a valid escaped character. Leave unescaped.
                sb.append(PERCENT);
                // Only the % is dropped, so the following characters are scanned again: in %%41
                // the second % still decodes, giving %A.
                value = value.substring(cc + 1);
            }
        }

        sb.append(value);
        final String unescaped = sb.toString();
        return unescaped;
    }


}
