/*
 * Parses comma-separated phone-number text into trimmed entries, dropping blank ones; parse
 * requires exactly one entry. There is no format check beyond the entry being non-blank.
 */
package rallemex.iccube.notification;

import java.util.Arrays;

public class OlapPhoneNumber {

    /* fields */
    private final String number;

    /**
     * Does no validation; parseList is the path that trims entries and drops blank ones.
     */
    protected OlapPhoneNumber(String number) {
        this.number = number;
    }

    static public OlapPhoneNumber parse(String str) throws OlapPhoneNumberException {
        OlapPhoneNumber[] phones = parseList(str);
        // Text with several entries, such as "1,2", falls through to the exception; empty text has
        // already thrown in parseList.
        if (phones.length == 1) {
            return phones[0];
        }
        throw new OlapPhoneNumberException("invalid phone number [" + str + "]");
    }

    static public OlapPhoneNumber[] parseList(String str) throws OlapPhoneNumberException {
        String[] parts = str.split(",");
        // For example, " 123 , ,456" splits into three parts; trimming leaves the middle part
        // blank, it is dropped, and the result is [123, 456].
        OlapPhoneNumber[] phones = Arrays
                .stream(parts)
                .map(String::trim)
                .filter(p -> !p.isBlank())
                .map(OlapPhoneNumber::new)
                .toArray(OlapPhoneNumber[]::new);
        if (phones.length == 0) {
            throw new OlapPhoneNumberException("invalid phone numbers [" + str + "]");
        }
        return phones;
    }

    public String asPhoneNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
