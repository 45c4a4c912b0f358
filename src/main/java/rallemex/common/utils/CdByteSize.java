/*
 * Parses sizes such as "1.5K" or "10mb" into a byte count held as a long. parse takes the first
 * number in the text, followed by any run of G, M, K or B letters. Only the first letter of that
 * run picks the multiplier, in powers of 1024.
 */
package rallemex.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CdByteSize {

    static final Pattern PATTERN = Pattern.compile("([\\d.]+)([GMKB]*)", Pattern.CASE_INSENSITIVE);

    static final Map<String, Integer> UNITS = new HashMap<>();

    static {
        UNITS.put("G", 1024 * 1024 * 1024);
        UNITS.put("M", 1024 * 1024);
        UNITS.put("K", 1024);
        UNITS.put("B", 1);
    }

    private long size;

    public CdByteSize(long size) {
        this.size = size;
    }

    public static CdByteSize parse(String value){

        Matcher matcher = PATTERN.matcher(value);

        if (!matcher.find()) {
            throw new RuntimeException("unexpected size value [" + value + "]");
        }

        String count = matcher.group(1);
        String unit = matcher.group(2);

        // An empty unit finds nothing in UNITS and falls back to 1; for example, "2.5M" gives 2.5
        // * 1048576 = 2621440 bytes.
        Integer unitB = UNITS.get(unit.isEmpty() ? unit : unit.substring(0, 1).toUpperCase());
        if (unitB == null) {
            unitB = 1;
        }

        // The cast to long truncates any fractional byte count.
        long size = (long) (Double.valueOf(count) * unitB);

        return new CdByteSize(size);

    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return String.valueOf(size);
    }

}
