/*
 * Builds parsers that turn text into a Joda LocalDateTime. "epoch" reads seconds, with decimals
 * allowed, and "epoch_ms" reads milliseconds, both in UTC and case-insensitive. A number that
 * cannot be parsed becomes a ParseException at offset 0. Any other format is compiled once as a
 * java.time pattern for the given locale, or the default locale when none is given. Parse errors
 * under that pattern propagate as DateTimeParseException.
 */
package rallemex.iccube.builder.datasource.reader;

import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

@FunctionalInterface
public interface OlapBuilderLocalDateTimeReader {

  LocalDateTime parse(String value) throws ParseException;

  static OlapBuilderLocalDateTimeReader of(@Nullable Locale locale, String format) {
    if (format.equalsIgnoreCase("epoch")) {
      return (value) -> {
        try {
          // "2.25" becomes 2250 ms, which is 1970-01-01T00:00:02.250.
          return new LocalDateTime((long) (Double.parseDouble(value) * 1000), DateTimeZone.UTC);
        }catch (NumberFormatException ex) {
          throw new ParseException(ex.getMessage(), 0);
        }
      };
    } else if (format.equalsIgnoreCase("epoch_ms")) {
      return (value) -> {
        try {
          // The cast drops any fraction, e.g. "999.7" becomes 999 ms.
          return new LocalDateTime((long) Double.parseDouble(value), DateTimeZone.UTC);
        }catch (NumberFormatException ex) {
          throw new ParseException(ex.getMessage(), 0);
        }
      };
    } else {
      if (locale == null) {
        locale = Locale.getDefault();
      }
      DateTimeFormatter df = DateTimeFormatter.ofPattern(format, locale);
      return (value) -> {
        // The pattern must yield a date and a time, because LocalDateTime.parse needs both.
        java.time.LocalDateTime d = java.time.LocalDateTime.parse(value, df);
        // Nanoseconds are cut to milliseconds, e.g. 123,456,789 ns becomes 123 ms, and finer
        // precision is lost.
        return new LocalDateTime(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 
            d.getHour(), d.getMinute(), d.getSecond(), d.getNano() / 1_000_000);
      };
    }
  }
}
