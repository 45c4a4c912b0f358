/*
 * Builds parsers that turn text into a Joda LocalDate. "epoch" reads seconds, with decimals
 * allowed, and "epoch_ms" reads milliseconds, both in UTC and case-insensitive. A number that
 * cannot be parsed becomes a ParseException at offset 0. Any other format is compiled once as a
 * java.time pattern for the given locale, or the default locale when none is given. Text that
 * fails that pattern throws java.time's own DateTimeParseException rather than a ParseException.
 */
package rallemex.iccube.builder.datasource.reader;

import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

@FunctionalInterface
public interface OlapBuilderLocalDateReader {

  static final TimeZone TZ = TimeZone.getTimeZone("UTC");

  LocalDate parse(String value) throws ParseException;

  static OlapBuilderLocalDateReader of(@Nullable Locale locale, String format) {
    if (format.equalsIgnoreCase("epoch")) {
      return (value) -> {
        try {
          // "1.5" becomes 1500 ms, which falls on 1970-01-01.
          return new LocalDate((long) (Double.parseDouble(value) * 1000), DateTimeZone.UTC);
        }catch (NumberFormatException ex) {
          throw new ParseException(ex.getMessage(), 0);
        }
      };
    } else if (format.equalsIgnoreCase("epoch_ms")) {
      return (value) -> {
        try {
          // The cast drops any fraction, e.g. "1500.9" becomes 1500 ms.
          return new LocalDate((long) Double.parseDouble(value), DateTimeZone.UTC);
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
        // Year, month and day are copied field by field, so no time zone conversion takes place.
        java.time.LocalDate d = java.time.LocalDate.parse(value, df);
        return new LocalDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
      };
    }
  }
}
