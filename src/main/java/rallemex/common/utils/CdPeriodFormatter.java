/*
 * Replaces each unit token in a pattern with a count, taking units from largest to smallest, so
 * each unit present gets what the larger present units left over. Units absent from the pattern
 * are skipped, and their time flows into the next smaller unit that is present. A month counts as
 * 30 days and a year as 365 days.
 */
package rallemex.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats a duration in milliseconds using tokens such as %y, %M, %d, %h, %m, %s and %S.
 */
public class CdPeriodFormatter {
    private final String format;
    private final List<Periods> formatPeriods;

    public CdPeriodFormatter(String format) {
        this.formatPeriods = new ArrayList<Periods>(Periods.values().length);
        this.format = format;
        // Periods.values() follows declaration order, largest unit first, and the remainder logic
        // in format depends on that order.
        for (Periods period : Periods.values()) {
            if (format.contains("%" + period.token)) {
                this.formatPeriods.add(period);
            }
        }
    }

    public static String format(long milliseconds, String format) {
        return new CdPeriodFormatter(format).format(milliseconds);
    }

    public String format(long milliseconds) {
        String res = this.format;
        long millis = milliseconds;
        for (Periods period : formatPeriods) {
            // Example: 90061000 ms with "%h:%m:%s" gives 25 hours, then 1 minute, then 1 second,
            // because days are not in the pattern.
            long numberPeriods = millis / period.duration;
            millis = millis % period.duration;
            res = res.replace("%" + period.token, Long.toString(numberPeriods));
        }
        return res;
    }

    private enum Periods {
        year("y", 365L * 24 * 60 * 60 * 1000),
        month("M", 30L * 24 * 60 * 60 * 1000),
        day("d", 24 * 60 * 60 * 1000),
        hour("h", 60 * 60 * 1000),
        minute("m", 60 * 1000),
        second("s", 1000),
        mili("S", 1);

        private final String token;
        private final long duration;

        Periods(String token, long millis) {
            this.token = token;
            this.duration = millis;
        }


    }
}
