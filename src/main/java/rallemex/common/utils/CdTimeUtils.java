package rallemex.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * Formats elapsed times for logs and statistics, and server-side dates for the UI and requests.
 */
public abstract class CdTimeUtils {

    /**
     * System property holding a yyyy-MM-dd date that replaces today's date (e.g., for tests and
     * demos of time-based calculations).
     */
    private static final String TODAY_PROPERTY = "icCube.today";

    private CdTimeUtils() {
    }

    /**
     * Formats a duration: "250 ms", "12.345 s", "3m 05.120s" or "2h 03m 05.120s".
     */
    public static String formatMillis(long elapsedMS) {
        // Negative durations also land here; e.g. -5 gives "-5 ms".
        if (elapsedMS < 1000) {
            return elapsedMS + " ms";
        }
        final long hours = elapsedMS / 3_600_000L;
        final long minutes = (elapsedMS / 60_000L) % 60;
        // Seconds with their milliseconds: 3_725_120 ms is 1 h, 2 m and 5.120 s, giving "1h 02m
        // 05.120s". The %06.3f pattern pads the seconds to "05.120".
        final double seconds = (elapsedMS % 60_000L) / 1000d;
        if (hours > 0) {
            return String.format(Locale.US, "%dh %02dm %06.3fs", hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format(Locale.US, "%dm %06.3fs", minutes, seconds);
        }
        return String.format(Locale.US, "%.3f s", seconds);
    }

    /**
     * Formats the time elapsed since startMS (a System.currentTimeMillis() value).
     */
    public static String formatMillisEx(long startMS) {
        return formatMillis(System.currentTimeMillis() - startMS);
    }

    public static String formatNanos(long elapsedNS) {
        // Truncates to whole milliseconds, so 999_999 ns gives "0 ms".
        return formatMillis(TimeUnit.NANOSECONDS.toMillis(elapsedNS));
    }

    /**
     * Formats the time elapsed since startNS (a System.nanoTime() value).
     */
    public static String formatNanosEx(long startNS) {
        // Only meaningful for a startNS taken in this same JVM.
        return formatNanos(System.nanoTime() - startNS);
    }

    /**
     * Formats the duration between two dates.
     */
    public static String format(Date start, Date end) {
        return formatMillis(end.getTime() - start.getTime());
    }

    /**
     * The date in the server's time zone, to the second.
     */
    public static String formatServerTime(Date date) {
        // A new SimpleDateFormat is created per call because that class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * The date in the server's time zone, to the millisecond.
     */
    public static String formatServerTimeForRequest(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * ISO 8601 with the server's offset, e.g. 2024-05-01T14:03:22.125+02:00, as parsed by
     * JavaScript's Date.
     */
    public static String formatServerTimeForJavascript(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date);
    }

    public static boolean isAfterOrEquals(LocalDate date, LocalDate other) {
        // Also true when both dates are equal.
        return !date.isBefore(other);
    }

    /**
     * Returns the date set with the icCube.today system property, or null when none is set.
     */
    @Nullable
    public static LocalDate redefinedToday() {
        final String today = System.getProperty(TODAY_PROPERTY);
        if (CdStringUtils.isNullOrBlank(today)) {
            return null;
        }
        // A value that Joda cannot parse as a date throws IllegalArgumentException.
        return LocalDate.parse(today.trim());
    }
}
