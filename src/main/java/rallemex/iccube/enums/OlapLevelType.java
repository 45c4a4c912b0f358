/*
 * Defines the calendar granularities from year down to second, each with its own rules for
 * snapping a Joda date-time to the start of its period, stepping to the next period, numbering a
 * date inside its parent period and deciding whether two dates fall into one member. Each constant
 * also carries a short code, a display name and two Joda patterns for member captions.
 * getMemberNameFor rewrites the custom tokens HH, QQ, w and x outside quoted text before Joda
 * formats the rest. Week results depend on the locale: without a country Joda's ISO weeks apply,
 * and with one java.time WeekFields for that locale decide. Short codes map back to constants
 * through a lazily built table read by parseShortName and parseList.
 */
package rallemex.iccube.enums;

import rallemex.common.utils.CdStringUtils;

import jakarta.xml.bind.annotation.XmlEnum;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Constants are declared from coarsest to finest granularity, and isBefore compares ordinals, so a
 * new constant must be inserted at its place in that sequence.
 */
@XmlEnum
public enum OlapLevelType {

    /**
     * Both caption patterns print only the four-digit year, so a member reads for example 2024.
     */
    YEAR("Y","Year","yyyy","yyyy") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusYears(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Drops month, day and time, so 2024-08-17 13:05 becomes 2024-01-01 00:00.
            return new LocalDateTime(begin.getYear(), 1, 1, 0, 0);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusYears(1);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // The calendar year itself is the id, for example 2024.
            return date.getYear();
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            return date1.getYear() == date2.getYear();
        }
    },HALF_YEAR("HY","Half-Year","yyyy 'H'HH","'H'HH") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMonths(6);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // (month - 1) / 6 is 0 for January to June and 1 for July to December, so the half
            // starts in month 1 or 7; September gives (9 - 1) / 6 = 1 and start month 7.
            int startHY = (begin.getMonthOfYear() - 1) / 6 == 0 ? 1 : 7;
            return new LocalDateTime(begin.getYear(), startHY, 1, 0, 0);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMonths(6);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // The id is zero-based (0 or 1), unlike the HH caption token, which getMemberNameFor
            // turns into 1 or 2.
            return (date.getMonthOfYear() - 1) / 6 == 0 ? 0 : 1;
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            // The year must match as well as the half index, otherwise the same half of different
            // years would count as one member.
            return (date1.getMonthOfYear() - 1) / 6 == (date2.getMonthOfYear() - 1) / 6 && date1.getYear() == date2.getYear();
        }
    },QUARTER("Q","Quarter","yyyy 'Q'QQ","'Q'QQ") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMonths(3);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Subtracts the offset inside the quarter: May gives 5 - (4 % 3) = 4, so the quarter
            // starts in April.
            int startQuarter = begin.getMonthOfYear() - (begin.getMonthOfYear() - 1) % 3;
            return new LocalDateTime(begin.getYear(), startQuarter, 1, 0, 0);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMonths(3);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // The id is the first month of the quarter (1, 4, 7 or 10), not a quarter number from
            // 1 to 4; November yields 10.
            int startQuarter = date.getMonthOfYear() - (date.getMonthOfYear() - 1) % 3;
            return startQuarter;
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            // The quarter index (month - 1) / 3 runs from 0 to 3 and is compared together with the
            // year.
            return (date1.getMonthOfYear() - 1) / 3 == (date2.getMonthOfYear() - 1) / 3 && date1.getYear() == date2.getYear();
        }
    },MONTH("M","Month","yyyy MMM","MMM") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMonths(1);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMonths(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Keeps year and month, sets the day to 1 and the time to midnight.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), 1, 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // Month of year, 1 to 12.
            return date.getMonthOfYear();
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            return date1.getMonthOfYear() == date2.getMonthOfYear() && date1.getYear() == date2.getYear();
        }
    },WEEK("W","Week","xxxx 'Week 'w","'Week 'w") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(7);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusDays(7);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Without a country, withDayOfWeek(1) moves to Monday of the same ISO week, and
            // withMillisOfDay(0) clears the time.
            if (isNotDefiningCalendar(locale))
                return begin.withDayOfWeek(1).withMillisOfDay(0);
            else {
                // With a country, the locale's first weekday decides; for a locale whose week
                // starts on Sunday, Wednesday 2024-01-10 maps to Sunday 2024-01-07.
                LocalDate firstDay = getFirstDayOfWeek(begin, locale);
                return new LocalDateTime(firstDay.getYear(), firstDay.getMonthValue(), firstDay.getDayOfMonth(), 0,0);
            }
        }

        @Override
        public int getRelativeId(LocalDateTime date, @Nullable Locale locale) {
            if (isNotDefiningCalendar(locale))
                return date.getWeekOfWeekyear();
            else {
                // The week number is read from the week's first day, so it agrees with the start
                // date that transformToValidDate gives for the same input.
                TemporalField week = getWeekFields(locale).weekOfWeekBasedYear();
                return getFirstDayOfWeek(date, locale).get(week);
            }
        }

        // Overrides the default of true, since the id here is a week number that recurs in every
        // week-based year.
        @Override
        public boolean keyUniqueInLevel() {
            return false;
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            return date1.getDayOfYear() == date2.getDayOfYear() && date1.getYear() == date2.getYear();
        }

        // Walks back one day at a time until the previous day lies in another ISO week, then
        // returns that first day at midnight, so it takes at most six steps.
        private static LocalDateTime transformToISO(LocalDateTime begin) {
            int currentWeek = begin.getWeekOfWeekyear();
            LocalDateTime currentDate = begin;
            while (true) {
                LocalDateTime prevDay = currentDate.minusDays(1);
                if (currentWeek != prevDay.getWeekOfWeekyear())
                    return currentDate.withMillisOfDay(0);

                currentDate = prevDay;
            }
        }
    },DAY("D","Day","d MMM yyyy","EEEE", "dayOfWeek") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Truncates to midnight of the same day.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date, @Nullable Locale locale) {
            // Joda numbers days 1 (Monday) to 7 (Sunday), the same numbering as java.time
            // DayOfWeek.getValue, so the two can be subtracted directly below.
            int dayOfWeek = date.getDayOfWeek();
            if (isNotDefiningCalendar(locale))
                return dayOfWeek;
            else {
                DayOfWeek firstDayOfWeek = getWeekFields(locale).getFirstDayOfWeek();
                int weekStart = firstDayOfWeek.getValue();
                // Shifts the numbering so that the locale's first weekday becomes 1: with the week
                // starting on Sunday (7), Monday (1) gives 1 - 7 + 1 = -5, and adding 7 yields 2,
                // while Sunday itself gives 1.
                int relId = dayOfWeek - weekStart + 1;
                return dayOfWeek >= weekStart ? relId : relId + 7;
            }
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            return date1.getDayOfYear() == date2.getDayOfYear() && date1.getYear() == date2.getYear();
        }
    },DAY_MONTH("DM","DayMonth","d MMM yyyy","'Day 'd","dayOfMonth") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // Day of month, 1 to 31; the caption pattern 'Day 'd shows the same number.
            return date.getDayOfMonth();
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            return date1.getDayOfYear() == date2.getDayOfYear() && date1.getYear() == date2.getYear();
        }
    },DAY_YEAR("DY","DayYear","d MMM yyyy","'Day 'D","dayOfYear") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // Day of year, 1 to 366.
            return date.getDayOfYear();
        }

        @Override
        public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
            return date1.getDayOfYear() == date2.getDayOfYear() && date1.getYear() == date2.getYear();
        }
    },HOUR("H","Hour","H' h'","H' h'") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusHours(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Keeps the hour; the five-argument constructor leaves minutes, seconds and millis at
            // zero.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // Hour of day, 0 to 23.
            return date.getHourOfDay();
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusHours(1);
        }
    },HALF_HOUR("HH","Half-Hour","H' h' mm","mm") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMinutes(30);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Integer division rounds the minutes down to 0 or 30: 47 / 30 * 30 = 30.
            int minutes = begin.getMinuteOfHour() / 30 * 30;
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), minutes);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // 0 for minutes 0 to 29 and 1 for minutes 30 to 59.
            return date.getMinuteOfHour() / 30;
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMinutes(30);
        }
    },QUARTER_HOUR("QH","Quarter-Hour","H' h' mm","mm") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMinutes(15);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Rounds down to 0, 15, 30 or 45: 44 / 15 * 15 = 30.
            int minutes = begin.getMinuteOfHour() / 15 * 15;
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), minutes);
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            // Quarter-hour index 0 to 3.
            return date.getMinuteOfHour() / 15;
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMinutes(15);
        }
    },MINUTE("MM","Minute","H' h' mm","mm") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMinutes(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Keeps the minute and drops seconds and millis.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), begin.getMinuteOfHour());
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            return date.getMinuteOfHour();
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMinutes(1);
        }
    },SECOND("S","Second","H' h' mm:ss","ss") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusSeconds(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale) {
            // Keeps the second and drops only the millis.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), begin.getMinuteOfHour(), begin.getSecondOfMinute());
        }

        @Override
        public int getRelativeId(LocalDateTime date, Locale locale) {
            return date.getSecondOfMinute();
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusSeconds(1);
        }
    };

    /**
     * The lookahead succeeds only when an even number of single quotes follows the match, so a
     * token matches only outside quoted literal text; in "'Week 'w" the final w matches, while the
     * text inside the quotes stays literal.
     */
    static final String PATTERN_SUFFIX = "(?=(?:[^']*(')[^']*\\1)*[^']*$)";
    static final Pattern PATTERN_HH = Pattern.compile("HH"+PATTERN_SUFFIX);
    static final Pattern PATTERN_QQ = Pattern.compile("QQ"+PATTERN_SUFFIX);
    static final Pattern PATTERN_ww = Pattern.compile("ww"+PATTERN_SUFFIX);
    static final Pattern PATTERN_w = Pattern.compile("w"+PATTERN_SUFFIX);
    static final Pattern PATTERN_xxxx = Pattern.compile("xxxx"+ PATTERN_SUFFIX);
    static final Pattern PATTERN_xx = Pattern.compile("xx"+ PATTERN_SUFFIX);
    /**
     * Counts calls per format pattern; each getMemberNameFor call adds one, and all constants
     * share the map.
     */
    static final HashMap<String, MutableInt> stats = new HashMap<>();

    /**
     * Key under which initialize files this constant in the lookup table.
     */
    private final String shortName;
    private final String name;
    private final String defaultNameFormat;
    private final String absoluteDefaultNameFormat;
    /**
     * Set only for DAY, DAY_MONTH and DAY_YEAR through the five-argument constructor, and null for
     * every other constant.
     */
    @Nullable
    private final String timeDivisionName;

    /**
     * Delegates with a null time-division name.
     */
    OlapLevelType(String shortName, String name, String defaultNameFormat, String absoluteDefaultNameFormat) {
        this(shortName, name, defaultNameFormat, absoluteDefaultNameFormat, null);
    }

    OlapLevelType(String shortName, String name, String defaultNameFormat, String absoluteDefaultNameFormat, String timeDivisionName) {
        this.shortName = shortName;
        this.name = name;
        this.defaultNameFormat = defaultNameFormat;
        this.absoluteDefaultNameFormat = absoluteDefaultNameFormat;
        this.timeDivisionName = timeDivisionName;
    }

    /**
     * A null locale or one with no country keeps Joda ISO week rules; only a locale that has a
     * country switches to java.time WeekFields.
     */
    private static boolean isNotDefiningCalendar(@Nullable Locale locale) {
        return locale == null || locale.getCountry().isEmpty();
    }

    private static WeekFields getWeekFields(@Nullable Locale locale) {
        // Falls back to the JVM default locale for null, although every caller here reaches it
        // only after isNotDefiningCalendar has ruled out null.
        return WeekFields.of(locale == null ? Locale.getDefault() : locale);
    }

    @Nullable
    public static OlapLevelType parseShortName(String shortName) {
        // Builds the code-to-constant table on the first lookup.
        if (shortNames == null)
            initialize(shortName);

        // Returns null for an unknown code; the lookup is case-sensitive, so "y" does not find
        // YEAR.
        return shortNames.get(shortName);
    }

    public synchronized static void initialize(String shortName) {
        // Fills a fresh map with every constant and then replaces the table as a whole.
        HashMap<String, OlapLevelType> map = new HashMap<>();
        for (OlapLevelType type : OlapLevelType.values())
            map.put(type.shortName, type);

        shortNames = map;
    }

    private static HashMap<String, OlapLevelType> shortNames = null;

    public String getName() {
        return this.name;
    }

    /**
     * For MONTH, true returns "MMM" and false returns "yyyy MMM".
     */
    public String getMemberNameDefaultFormat(boolean absoluteNameFormat) {
        return absoluteNameFormat ? absoluteDefaultNameFormat : this.defaultNameFormat;
    }

    public String getMemberNameFor(String levelNameFormat, @Nullable Locale locale, LocalDateTime date) {
        // Counts the pattern before it is rewritten, so the stats keys are the caller's original
        // patterns.
        stats.computeIfAbsent(levelNameFormat, s -> new MutableInt(0)).increment();

        // In Joda, HH would print the hour, so it is first replaced by the half number; August
        // gives 1 + 7 / 6 = 2, and "yyyy 'H'HH" prints "2024 H2".
        if (levelNameFormat.contains("HH")) {
            int halfYear = 1 + (date.getMonthOfYear() - 1)/6;
            levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, PATTERN_HH, Integer.toString(halfYear));
        }
        if (levelNameFormat.contains("QQ")) {
            // QQ becomes the quarter number 1 to 4; November gives (11 - 1) / 3 + 1 = 4, so "yyyy
            // 'Q'QQ" prints "2024 Q4".
            int quarter = ((date.getMonthOfYear() - 1)/3) + 1;
            levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, PATTERN_QQ, Integer.toString(quarter));
        }

        // Week tokens are rewritten only for a locale that has a country; otherwise Joda prints w
        // and x itself, with its ISO week rules.
        if (!isNotDefiningCalendar(locale)) {
            if (levelNameFormat.contains("w")) {
                int w = WEEK.getRelativeId(date, locale);
                // ww is replaced before w so that its two letters are not each turned into a
                // number; week 3 gives "03" for ww and "3" for w.
                levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, PATTERN_ww, String.format("%02d", w));
                levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, PATTERN_w, Integer.toString(w));
            }

            if (levelNameFormat.contains("x")) {
                // The week-based year can differ from the calendar year near January 1; xxxx
                // becomes the full year and xx its last two digits, so 2025 gives "25". xxxx is
                // handled first so that xx does not split it.
                int weekYear = getAsJavaLocalDate(date).get(WeekFields.of(locale).weekBasedYear());
                levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, PATTERN_xxxx, Integer.toString(weekYear));
                levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, PATTERN_xx, String.format("%02d", weekYear % 100));
            }
        }

        // Remaining letters such as yyyy, MMM or EEEE are printed by Joda in the given locale.
        DateTimeFormatter format = DateTimeFormat.forPattern(levelNameFormat).withLocale(locale);
        return format.print(date);
    }

    /**
     * Adds one period without aligning the result, so an input that is not at a period start stays
     * off-aligned.
     */
    public abstract LocalDateTime getNextDate(LocalDateTime begin);

    /**
     * Snaps a date to the start of the period that contains it; the locale changes the result only
     * for WEEK.
     */
    public abstract LocalDateTime transformToValidDate(LocalDateTime begin, @Nullable Locale locale);

    /**
     * Relies on declaration order, so YEAR.isBefore(MONTH) is true and the method means coarser
     * than the argument.
     */
    public boolean isBefore(OlapLevelType levelType) {
        return ordinal() < levelType.ordinal();
    }

    /**
     * Position of the date inside its parent period; the range depends on the level, for example 0
     * to 1 for HALF_YEAR and 1 to 12 for MONTH.
     */
    public abstract int getRelativeId(LocalDateTime date, @Nullable Locale locale);

    @NotNull
    private static LocalDate getFirstDayOfWeek(LocalDateTime begin, @Nullable Locale locale) {
        LocalDate asJavaLocalDate = getAsJavaLocalDate(begin);
        DayOfWeek firstDayOfWeek = getWeekFields(locale).getFirstDayOfWeek();
        // previousOrSame keeps a date that already falls on the first weekday, so the result is at
        // most six days earlier.
        LocalDate asFirstDayOfWeek = asJavaLocalDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
        return asFirstDayOfWeek;
    }

    @NotNull
    private static LocalDate getAsJavaLocalDate(LocalDateTime begin) {
        // Copies year, month and day into a java.time date and drops the time of day.
        return LocalDate.of(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth());
    }

    /**
     * True only for the sub-day levels HOUR through SECOND.
     */
    public boolean hasTimeInformation() {
        return this == HOUR
            || this == HALF_HOUR
            || this == QUARTER_HOUR
            || this == MINUTE
            || this == SECOND;
    }

    /**
     * Only WEEK overrides this with false.
     */
    public boolean keyUniqueInLevel() {
        return true;
    }

    /**
     * Default one-day step, used by DAY, DAY_MONTH and DAY_YEAR; every other constant overrides it
     * with the same period that its getNextDate adds.
     */
    public LocalDateTime toNextDate(LocalDateTime end) {
        return end.plusDays(1);
    }

    @Nullable
    public String getTimeDivisionName() {
        return timeDivisionName;
    }

    /**
     * Null yields an empty list. Otherwise the trimmed text is split on single spaces, and any
     * code that parseShortName cannot resolve aborts the whole parse with a RuntimeException whose
     * message is that token.
     */
    public static List<OlapLevelType> parseList(String enums, String separator) {
        if (enums == null)
            return Collections.emptyList();

        String[] enumAr = enums.trim().split(" ");
        return Arrays.stream(enumAr).map(str -> {
            OlapLevelType level = parseShortName(str);
            if (level == null)
                throw new RuntimeException(str);

            return level;
        }).collect(Collectors.toList());
    }

    /**
     * Default for HOUR, HALF_HOUR, QUARTER_HOUR, MINUTE and SECOND, which do not override it, so
     * they report false even for identical dates.
     */
    public boolean definesSameMember(LocalDateTime date1, LocalDateTime date2) {
        return false;
    }
}
