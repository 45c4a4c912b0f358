/*
 * Converts Joda-Time local dates and date-times to and from millisecond or day counts in the
 * default chronology moved to UTC, and from java.time local values. Class initialization sets up
 * shared static state in this order: the UTC chronology, then its day length in milliseconds, then
 * a sorted list of JDK time-zone IDs that Joda-Time accepts. It reads the protected getLocalMillis
 * of Joda types, which is why it lives in the org.joda.time package.
 */
package org.joda.time;

import rallemex.common.exception.CdRuntimeException;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public abstract class CdJodaTimeUtil {

    public static long toDefaultChronologyMillis(final LocalDateTime dateTime) {
        final Chronology chronology = dateTime.getChronology();
        // When the value already uses the UTC default chronology, its local millis are returned
        // unchanged; otherwise the fields are copied into that chronology first.
        if (DEFAULT_CHRONOLOGY_UTC.equals(chronology)) {
            return dateTime.getLocalMillis();
        }
        final LocalDateTime converted = new LocalDateTime(dateTime, DEFAULT_CHRONOLOGY_UTC);
        return converted.getLocalMillis();
    }

    public static LocalDateTime toDefaultChronologyDateTime(final long millis) {
        return new LocalDateTime(millis, DEFAULT_CHRONOLOGY_UTC);
    }

    public static LocalDate toDefaultChronologyDate(final long millis) {
        return new LocalDate(millis, DEFAULT_CHRONOLOGY_UTC);
    }

    public static int toDefaultChronologyDays(final LocalDate dateTime) {
        final Chronology chronology = dateTime.getChronology();
        if (DEFAULT_CHRONOLOGY_UTC.equals(chronology)) {
            // Only whole-day offsets are accepted: with 86,400,000 ms per day, 172,800,000 gives
            // day 2, while any remainder throws.
            if (dateTime.getLocalMillis() % DEFAULT_MILLIS_IN_DAY != 0) {
                throw new CdRuntimeException("Hola");
            }
            return (int) (dateTime.getLocalMillis() / DEFAULT_MILLIS_IN_DAY);
        }
        final LocalDate converted = new LocalDate(dateTime, DEFAULT_CHRONOLOGY_UTC);
        return (int) (converted.getLocalMillis() / DEFAULT_MILLIS_IN_DAY);
    }

    public static LocalDate toDefaultChronologyDate(final int days) {
        // The cast to long comes before the multiplication, so large day counts do not overflow
        // int arithmetic.
        return new LocalDate((long) days * DEFAULT_MILLIS_IN_DAY, DEFAULT_CHRONOLOGY_UTC);
    }

    public static long localMillis(final LocalDateTime dateTime) {
        return dateTime.getLocalMillis();
    }   
    
    public static long localMillis(final LocalDate date) {
        return date.getLocalMillis();
    }

    public static boolean isInBound(final LocalDateTime begin,
                                    final LocalDateTime end,
                                    final LocalDateTime startBucket,
                                    final LocalDateTime endBucket) {
        // The result is false only when the bucket lies wholly before begin or wholly after end.
        // With begin 10:00 and end 12:00, a 09:00–10:00 bucket is false and a 09:00–10:30 bucket
        // is true.
        return !(startBucket.isBefore(begin) && (endBucket.isBefore(begin) || endBucket.isEqual(begin)))
               && !(startBucket.isAfter(end) && endBucket.isAfter(end));
    }

    public static LocalDateTime max(final LocalDateTime date1,
                                    final LocalDateTime date2) {
        // When the two are equal, date2 is returned; min below does the same.
        return date1.isAfter(date2) ? date1 : date2;
    }

    public static LocalDateTime min(final LocalDateTime date1,
                                    final LocalDateTime date2) {
        return date1.isBefore(date2) ? date1 : date2;
    }

    public static LocalDate truncateTime(final LocalDateTime datetime) {
        // The input's chronology is dropped, because the new date is built from its year, month
        // and day fields alone.
        return new LocalDate(datetime.getYear(),
                             datetime.getMonthOfYear(),
                             datetime.getDayOfMonth());
    }

    public static int daysBetween(final LocalDate date1,
                                  final LocalDate date2) {
        final Chronology chrono1 = date1.getChronology();
        if (chrono1.equals(date2.getChronology())) {
            final long mil1 = date1.getLocalMillis();
            final long mil2 = date2.getLocalMillis();
            // With matching chronologies, the day count is the local-millis difference divided by
            // the chronology's day length, truncated toward zero. Mixed chronologies go through
            // Days.daysBetween.
            final long millisInDay = chrono1.days().getUnitMillis();

            return (int) ((mil2 - mil1) / millisInDay);
        }
        else {
            return Days.daysBetween(date1, date2)
                       .getDays();
        }
    }

    public static boolean hasNoTimeInfo(final LocalDateTime datetime) {
        // This is true only at exactly midnight.
        return datetime.getMillisOfDay() == 0;
    }

    public static LocalDateTime toDateTime(final LocalDate date) {
        return new LocalDateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0);
    }
    
    public static LocalDateTime toDateTime(java.time.LocalDateTime dateTime) {
        // The java.time value becomes an instant in the system default zone, and Joda then reads
        // that instant back in its own default zone.
        return new LocalDateTime(dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
    
    public static LocalDateTime toDateTime(java.time.LocalDate date) {
        return new LocalDateTime(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 0, 0);
    }
    
    public static LocalDate toDate(java.time.LocalDateTime dateTime) {
        return new LocalDate(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth());
    }
    
    public static LocalDate toDate(java.time.LocalDate date) {
        return new LocalDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    public static List<String> availableIDs() {
        return availableIDs;
    }

    /**
     * The chronology here is the default one from DateTimeUtils with its zone replaced by UTC. The
     * block computing the day length must stay below this field, because static initializers run
     * in textual order.
     */
    static final Chronology DEFAULT_CHRONOLOGY_UTC = DateTimeUtils.getChronology(null)
                                                                   .withUTC();
    public static final long DEFAULT_MILLIS_IN_DAY;

    static {
        DEFAULT_MILLIS_IN_DAY = DEFAULT_CHRONOLOGY_UTC.days()
                                                      .getUnitMillis();
    }

    private static final List<String> availableIDs;

    static {
        availableIDs = new ArrayList<String>();
        final String[] jdkIDs = TimeZone.getAvailableIDs();
        for (final String jdkID : jdkIDs) {

            // IDs that are keys of ZoneId.SHORT_IDS, the three-letter short forms, are left out.
            if (ZoneId.SHORT_IDS.containsKey(jdkID)) {
                continue;
            }

            try {
                final TimeZone jdkTZ = TimeZone.getTimeZone(jdkID);
                // The result is discarded, because this call only tests whether Joda-Time accepts
                // the zone and throws IllegalArgumentException when it does not.
                DateTimeZone.forTimeZone(jdkTZ);

                availableIDs.add(jdkID);
            }
            catch (final IllegalArgumentException e) {
                // zone not supported by Joda-Time, skip it
            }
        }
        // The IDs are sorted into natural String order, so availableIDs() returns them
        // alphabetically.
        Collections.sort(availableIDs);
    }

}
