/*
 * Computes period boundaries, period shifts and the n-th given weekday of a month, quarter or year
 * for Joda LocalDate and LocalDateTime, with the same logic written once per type. Quarter methods
 * rely on getQuarter, which maps a month to the first month of its quarter. Every weekday lookup
 * starts from startOfMonth, startOfQuarter or startOfYear and goes through nhtDayOfWeekOfPeriod.
 * Weekdays are ISO numbers, 1 for Monday to 7 for Sunday, and the LocalDateTime variants change
 * only date fields, so the time of day is carried through.
 */
package rallemex.iccube.pub.utils;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class ic3DateTime {
    // LocalDate operations
    public static LocalDate endOfWeek(LocalDate date) {
        // Joda's ISO week runs Monday (1) to Sunday (7), so this gives the Sunday of the same week
        // and startOfWeek gives its Monday.
        return date.dayOfWeek().withMaximumValue();
    }

    public static LocalDate endOfMonth(LocalDate date) {
        return date.dayOfMonth().withMaximumValue();
    }

    public static LocalDate endOfQuarter(LocalDate date) {
        int monthOfYear = date.getMonthOfYear();
        // getQuarter gives the quarter's first month, so adding 2 gives its last: for May, 4+2=6.
        // withMonthOfYear clamps a day of 31 to 30 if needed, and the day is then raised to the
        // month's last, June 30.
        return date.withMonthOfYear(getQuarter(monthOfYear) + 2).dayOfMonth().withMaximumValue();
    }

    public static LocalDate endOfYear(LocalDate date) {
        return date.dayOfYear().withMaximumValue();
    }

    public static LocalDate startOfWeek(LocalDate date) {
        return date.dayOfWeek().withMinimumValue();
    }

    public static LocalDate startOfMonth(LocalDate date) {
        return date.dayOfMonth().withMinimumValue();
    }

    public static LocalDate startOfQuarter(LocalDate date) {
        int monthOfYear = date.getMonthOfYear();
        // For May 31 the month becomes April with the day clamped to 30, and the day is then set
        // to the 1st.
        return date.withMonthOfYear(getQuarter(monthOfYear)).dayOfMonth().withMinimumValue();
    }

    public static LocalDate startOfYear(LocalDate date) {
        return date.dayOfYear().withMinimumValue();
    }

    public static LocalDate nextDay(LocalDate date) {
        return date.plusDays(1);
    }

    public static LocalDate nextWeek(LocalDate date) {
        return date.plusWeeks(1);
    }

    public static LocalDate nextMonth(LocalDate date) {
        return date.plusMonths(1);
    }

    public static LocalDate nextQuarter(LocalDate date) {
        // Adds three months without aligning to a quarter start; Joda clamps the day, so November
        // 30 lands on the last day of February.
        return date.plusMonths(3);
    }

    public static LocalDate nextYear(LocalDate date) {
        return date.plusYears(1);
    }

    public static LocalDate previousDay(LocalDate date) {
        return date.minusDays(1);
    }

    public static LocalDate previousWeek(LocalDate date) {
        return date.minusWeeks(1);
    }

    public static LocalDate previousMonth(LocalDate date) {
        return date.minusMonths(1);
    }

    public static LocalDate previousQuarter(LocalDate date) {
        return date.minusMonths(3);
    }

    public static LocalDate previousYear(LocalDate date) {
        return date.minusYears(1);
    }

    /**
     * nth is zero-based: 0 is the first matching weekday of the month, 1 the second.
     */
    public static LocalDate firstDayOfWeekOfMonth(LocalDate date, int weekday) {
        return nhtDayOfWeekOfMonth(date, weekday, 0);
    }

    public static LocalDate lastDayOfWeekOfMonth(LocalDate date, int weekday) {
        // Starts from the following month and steps back one week from its first matching weekday,
        // which lands on the last such weekday of this month. If the next month starts on that
        // weekday, the result is exactly seven days earlier.
        return nhtDayOfWeekOfMonth(date.plusMonths(1), weekday, -1);
    }

    /**
     * nth may be negative or run past the period's end; the result is not kept inside the month.
     */
    public static LocalDate nhtDayOfWeekOfMonth(LocalDate date, int weekday, int nth) {
        return nhtDayOfWeekOfPeriod(startOfMonth(date), weekday, nth);
    }

    public static LocalDate firstDayOfWeekOfQuarter(LocalDate date, int weekday) {
        return nhtDayOfWeekOfQuarter(date, weekday, 0);
    }

    public static LocalDate lastDayOfWeekOfQuarter(LocalDate date, int weekday) {
        // Same pattern as lastDayOfWeekOfMonth, starting from the first matching weekday of the
        // following quarter.
        return nhtDayOfWeekOfQuarter(date.plusMonths(3), weekday, -1);
    }

    public static LocalDate nhtDayOfWeekOfQuarter(LocalDate date, int weekday, int nth) {
        return nhtDayOfWeekOfPeriod(startOfQuarter(date), weekday, nth);
    }

    public static LocalDate firstDayOfWeekOfYear(LocalDate date, int weekday) {
        return nhtDayOfWeekOfYear(date, weekday, 0);
    }

    public static LocalDate lastDayOfWeekOfYear(LocalDate date, int weekday) {
        return nhtDayOfWeekOfYear(date.plusYears(1), weekday, -1);
    }

    public static LocalDate nhtDayOfWeekOfYear(LocalDate date, int weekday, int nth) {
        return nhtDayOfWeekOfPeriod(startOfYear(date), weekday, nth);
    }

    /**
     * the first given weekday on or after the start of the period, moved by nth weeks
     */
    private static LocalDate nhtDayOfWeekOfPeriod(LocalDate startPeriod, int weekday, int nth) {
        // For a period starting on a Thursday (4) and weekday 2, the start moves a week forward,
        // so withDayOfWeek lands on the Tuesday five days after the start rather than two days
        // before it.
        if (startPeriod.getDayOfWeek() > weekday) {
            startPeriod = startPeriod.plusWeeks(1);
        }
        // A weekday outside 1 to 7 makes withDayOfWeek throw Joda's IllegalFieldValueException.
        return startPeriod.withDayOfWeek(weekday).plusWeeks(nth);
    }

    // LocalDateTime operations
    public static LocalDateTime endOfWeek(LocalDateTime date) {
        return date.dayOfWeek().withMaximumValue();
    }

    public static LocalDateTime endOfMonth(LocalDateTime date) {
        return date.dayOfMonth().withMaximumValue();
    }

    public static LocalDateTime endOfQuarter(LocalDateTime date) {
        int monthOfYear = date.getMonthOfYear();
        return date.withMonthOfYear(getQuarter(monthOfYear) + 2).dayOfMonth().withMaximumValue();
    }

    public static LocalDateTime endOfYear(LocalDateTime date) {
        return date.dayOfYear().withMaximumValue();
    }

    public static LocalDateTime startOfWeek(LocalDateTime date) {
        return date.dayOfWeek().withMinimumValue();
    }

    /**
     * For the 15th at 10:30 this gives the 1st at 10:30, not midnight.
     */
    public static LocalDateTime startOfMonth(LocalDateTime date) {
        return date.dayOfMonth().withMinimumValue();
    }

    public static LocalDateTime startOfQuarter(LocalDateTime date) {
        int monthOfYear = date.getMonthOfYear();
        return date.withMonthOfYear(getQuarter(monthOfYear)).dayOfMonth().withMinimumValue();
    }

    public static LocalDateTime startOfYear(LocalDateTime date) {
        return date.dayOfYear().withMinimumValue();
    }

    public static LocalDateTime nextDay(LocalDateTime date) {
        return date.plusDays(1);
    }

    public static LocalDateTime nextWeek(LocalDateTime date) {
        return date.plusWeeks(1);
    }

    public static LocalDateTime nextMonth(LocalDateTime date) {
        return date.plusMonths(1);
    }

    public static LocalDateTime nextQuarter(LocalDateTime date) {
        return date.plusMonths(3);
    }

    public static LocalDateTime nextYear(LocalDateTime date) {
        return date.plusYears(1);
    }

    public static LocalDateTime previousDay(LocalDateTime date) {
        return date.minusDays(1);
    }

    public static LocalDateTime previousWeek(LocalDateTime date) {
        return date.minusWeeks(1);
    }

    public static LocalDateTime previousMonth(LocalDateTime date) {
        return date.minusMonths(1);
    }

    public static LocalDateTime previousQuarter(LocalDateTime date) {
        return date.minusMonths(3);
    }

    public static LocalDateTime previousYear(LocalDateTime date) {
        return date.minusYears(1);
    }

    public static LocalDateTime firstDayOfWeekOfMonth(LocalDateTime date, int weekday) {
        return nhtDayOfWeekOfMonth(date, weekday, 0);
    }

    public static LocalDateTime lastDayOfWeekOfMonth(LocalDateTime date, int weekday) {
        return nhtDayOfWeekOfMonth(date.plusMonths(1), weekday, -1);
    }

    public static LocalDateTime nhtDayOfWeekOfMonth(LocalDateTime date, int weekday, int nth) {
        return nhtDayOfWeekOfPeriod(startOfMonth(date), weekday, nth);
    }

    public static LocalDateTime firstDayOfWeekOfQuarter(LocalDateTime date, int weekday) {
        return nhtDayOfWeekOfQuarter(date, weekday, 0);
    }

    public static LocalDateTime lastDayOfWeekOfQuarter(LocalDateTime date, int weekday) {
        return nhtDayOfWeekOfQuarter(date.plusMonths(3), weekday, -1);
    }

    public static LocalDateTime nhtDayOfWeekOfQuarter(LocalDateTime date, int weekday, int nth) {
        return nhtDayOfWeekOfPeriod(startOfQuarter(date), weekday, nth);
    }

    public static LocalDateTime firstDayOfWeekOfYear(LocalDateTime date, int weekday) {
        return nhtDayOfWeekOfYear(date, weekday, 0);
    }

    public static LocalDateTime lastDayOfWeekOfYear(LocalDateTime date, int weekday) {
        return nhtDayOfWeekOfYear(date.plusYears(1), weekday, -1);
    }

    public static LocalDateTime nhtDayOfWeekOfYear(LocalDateTime date, int weekday, int nth) {
        return nhtDayOfWeekOfPeriod(startOfYear(date), weekday, nth);
    }

    /**
     * the first given weekday on or after the start of the period, moved by nth weeks
     */
    private static LocalDateTime nhtDayOfWeekOfPeriod(LocalDateTime startPeriod, int weekday, int nth) {
        if (startPeriod.getDayOfWeek() > weekday) {
            startPeriod = startPeriod.plusWeeks(1);
        }
        return startPeriod.withDayOfWeek(weekday).plusWeeks(nth);
    }

    // helper for quarters
    public static int getQuarter(LocalDate date) {
        // Returns the first month of the quarter (1, 4, 7 or 10), not a quarter number from 1 to
        // 4.
        return getQuarter(date.getMonthOfYear());
    }

    public static int getQuarter(LocalDateTime date) {
        return getQuarter(date.getMonthOfYear());
    }

    private static int getQuarter(int monthOfYear) {
        // Integer division groups months in threes: month 8 gives 7/3=2, so 1+3*2=7.
        return 1 + 3 * ((monthOfYear - 1) / 3);
    }

}
