/*
 * Encodes strings to modified UTF-8 byte arrays, with an optional single terminator byte, and
 * decodes such arrays back. A two-byte marker stands for a null string in both directions.
 * Encoding sizes the array in a first pass over the chars, then fills it, using a tight loop for
 * the leading ASCII run. Decoding copies leading ASCII bytes the same way, then dispatches on each
 * lead byte's top four bits. main is a standalone check that prints case-mapping groups and code
 * points whose lower and upper case forms encode to different lengths.
 */
package rallemex.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Converts between Java strings and the modified UTF-8 encoding used by JNI (e.g. GetStringUTFChars).
 * The char 0 is written in the two-byte form, every char above 0x07FF (surrogates included) in the
 * three-byte form, and a null string is written as the two STRING_NULL bytes.
 */
public abstract class CdModifiedUTF8StringUtils {
    // byte value 0
    public static final byte EOS = 0;
    /**
     * 0xDC80 is a lone low surrogate; its high and low bytes 0xDC and 0x80 are the marker bytes
     * below.
     */
    public static final char STRING_NULL = 0xDC80;

    /**
     * -36 and -128 are the signed bytes 0xDC and 0x80, which are also the two-byte encoding of
     * char 0x0700.
     */
    public static final byte STRING_NULL_B1 = -36;
    public static final byte STRING_NULL_B2 = -128;
    /**
     * 0xC080 packs the bytes C0 80, the two-byte encoding of char 0; -64 is 0xC0.
     */
    public static final char EMBEDDED_NULL = 0xC080;

    public static final byte EMBEDDED_NULL_B1 = -64;
    public static final byte EMBEDDED_NULL_B2 = -128;

    public static byte[] toModifiedUTF8(@Nullable String str) {
        return _toModifiedUTF8(str, null);
    }

    /**
     * The terminator follows the data, so toModifiedUTF8("A", EOS) gives {0x41, 0}.
     */
    public static byte[] toModifiedUTF8(@Nullable String str, byte eos) {
        return _toModifiedUTF8(str, eos);
    }

    /**
     * eos is boxed so null can mean no terminator, distinct from a real 0 terminator.
     */
    private static byte[] _toModifiedUTF8(@Nullable String str, @Nullable Byte eos) {
        // a null string is encoded as the STRING_NULL marker bytes
        if (str == null) {
            // With a terminator, null becomes three bytes: 0xDC, 0x80, eos.
            byte[] bytearr = new byte[2 + (eos != null ? 1 : 0)];
            bytearr[0] = STRING_NULL_B1;
            bytearr[1] = STRING_NULL_B2;
            if (eos != null) {
                bytearr[bytearr.length - 1] = eos;
            }
            return bytearr;
        }

        // this value is rejected
        if ("\u0700".equals(str)) {
            throw new RuntimeException("unsupported string [" + str + "] value");
        }

        int c, strlen = str.length(), utflen = 0;
        int count = 0;

        // use charAt instead of copying String to char array

        for (int idx = 0; idx < strlen; idx++) {
            c = str.charAt(idx);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        byte[] bytearr = new byte[utflen + (eos != null ? 1 : 0)];
        // i lives outside the loops so the second loop resumes at the first non-ASCII char the
        // first loop met.
        int i = 0;

        // faster first pass for the common case where most chars are ascii

        for (i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if (!((c >= 0x0001) && (c <= 0x007F))) {
                break;
            }
            bytearr[count++] = (byte) c;
        }

        for (; i < strlen; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                bytearr[count++] = (byte) c;

            } else if (c > 0x07FF) {
                // 0x20AC gives 0xE0|0x2, 0x80|0x02, 0x80|0x2C, that is E2 82 AC.
                bytearr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                bytearr[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                bytearr[count++] = (byte) (0x80 | ((c) & 0x3F));
            } else {
                // 0xE9 gives C3 A9, and char 0 gives C0 80, so no 0 byte appears except a
                // terminator.
                bytearr[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                bytearr[count++] = (byte) (0x80 | ((c) & 0x3F));
            }
        }

        if (eos != null) {
            bytearr[bytearr.length - 1] = eos;
        }

        return bytearr;
    }

    @Nullable
    public static String toString(byte[] bytearr) {
        // Each char takes at least one byte, so byte length bounds the char count; the result is
        // trimmed to chararr_count.
        char chararr[] = new char[bytearr.length];
        int count = 0, chararr_count = 0;

        if ((bytearr.length == 2)
                && bytearr[0] == STRING_NULL_B1
                && bytearr[1] == STRING_NULL_B2) {
            return null;
        }

        // fast path for the leading ascii chars

        while (count < bytearr.length) {
            // Masking with 0xff yields 0–255; the first byte above 127 ends the fast path.
            int c1 = bytearr[count] & 0xff;
            if (c1 > 127) {
                break;
            }

            count++;
            chararr[chararr_count++] = (char) c1;
        }

        while (count < bytearr.length) {
            final int c1 = bytearr[count] & 0xff;
            int c2, c3;
            // High nibble 0–7 is one byte, 12–13 (0xC0–0xDF) starts two bytes, and 14 (0xE0–0xEF)
            // starts three. 8–11, which are continuation bytes, and 15 are rejected.
            switch (c1 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    count++;
                    chararr[chararr_count++] = (char) c1;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx 10xx xxxx*/
                    count += 2;
                    // count is advanced before the bounds check, so a lead byte too close to the
                    // end throws here rather than reading past the array.
                    if (count > bytearr.length) {
                        throw new RuntimeException("malformed input: partial character at end");
                    }
                    // c2 stays a signed byte, but & 0xC0 and & 0x3F still select the right bits,
                    // since the sign-extended bits fall outside both masks.
                    c2 = bytearr[count - 1];
                    if ((c2 & 0xC0) != 0x80) {
                        throw new RuntimeException("malformed input around byte " + count);
                    }
                    // C0 80 decodes to char 0, reversing how the encoder writes char 0.
                    chararr[chararr_count++] = (char) (((c1 & 0x1F) << 6) | (c2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    count += 3;
                    if (count > bytearr.length) {
                        throw new RuntimeException("malformed input: partial character at end");
                    }
                    c2 = bytearr[count - 2];
                    c3 = bytearr[count - 1];
                    if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
                        throw new RuntimeException("malformed input around byte " + (count - 1));
                    }

                    chararr[chararr_count++] =
                            (char) (((c1 & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
                    break;
                default:
                    throw new RuntimeException("malformed input around byte " + count);
            }
        }

        return new String(chararr, 0, chararr_count);
    }

    /**
     * The first pass scans chars 0 to Short.MAX_VALUE and groups chars by their upper and lower
     * case targets. A group prints only when two or more chars share a target; for example, 'S' is
     * the upper case of both 's' and 'ſ'.
     */
    public static void main(String args[]) {
        int count = 0;
        Map<Character, List<Character>> to_upper = new HashMap<>();
        Map<Character, List<Character>> to_lower = new HashMap<>();
        char c, u_c, l_c;

        for (int x = 0; x <= Short.MAX_VALUE; x++) {
            c = (char) x;
            if (Character.isDefined(c)) {
                u_c = Character.toUpperCase(c);
                if (c != u_c) {
                    List<Character> chars = to_upper.get(u_c);

                    if (chars == null) {
                        chars = new ArrayList<>();
                        to_upper.put(u_c, chars);
                    }
                    chars.add(c);
                }
                l_c = Character.toLowerCase(c);
                if (c != l_c) {
                    List<Character> chars = to_lower.get(l_c);

                    if (chars == null) {
                        chars = new ArrayList<>();
                        to_lower.put(l_c, chars);
                    }
                    chars.add(c);
                }
                count++;
            }
        }

        System.out.println("char-count: " + count);
        System.out.println("");
        System.out.println("to-upper-mapping");

        for (Map.Entry<Character, List<Character>> entry : to_upper.entrySet()) {
            if (entry.getValue().size() > 1) {
                System.out.print(entry.getKey() + " : ");
                for (char ch : entry.getValue()) {
                    System.out.print(" " + ch);
                }
                System.out.println("");
            }
        }

        System.out.println("");
        System.out.println("to-lower-mapping");

        for (Map.Entry<Character, List<Character>> entry : to_lower.entrySet()) {
            if (entry.getValue().size() > 1) {
                System.out.print(entry.getKey() + " : ");
                for (char ch : entry.getValue()) {
                    System.out.print(" " + ch);
                }
                System.out.println("");
            }
        }

        count = 0;

        System.out.println("");
        System.out.println("code-points");

        // x is a long because an int would wrap after Integer.MAX_VALUE and never end the loop.
        for (long x = 0; x <= Integer.MAX_VALUE; x++) {
            if (Character.isDefined((int) x)) {
                l_c = (char) Character.toLowerCase((int) x);
                u_c = (char) Character.toUpperCase((int) x);

                byte l_utf8[] = toModifiedUTF8(new String(new char[]{l_c}));
                byte u_utf8[] = toModifiedUTF8(new String(new char[]{u_c}));
                // A mismatch means the two case forms need different byte counts; for example, 'ſ'
                // takes 2 bytes but its upper case 'S' takes 1.
                if (l_utf8.length != u_utf8.length) {
                    System.out.println(
                            "* code-point:"
                                    + x
                                    + " "
                                    + l_utf8.length
                                    + "/"
                                    + u_utf8.length
                                    + " "
                                    + l_c
                                    + "/"
                                    + u_c);
                }
                count++;
            }
        }

        System.out.println(count);
    }
}
