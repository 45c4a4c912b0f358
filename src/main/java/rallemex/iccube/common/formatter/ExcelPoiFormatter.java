/*
 * Formats numbers and dates with Excel format strings by handing them to the POI DataFormatter of
 * the caller's locale, and reads the fourth "empty" section of such a format. Dates are first
 * converted from Joda types to java.time and then to an Excel serial number, so one call path
 * formats both numbers and dates. formatNull relies on splitSections to find the section
 * boundaries.
 */
package rallemex.iccube.common.formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.format.CellFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Formats cell values with Excel format strings (e.g. "#,##0.00", "yyyy-mm-dd") using Apache POI;
 * dates are formatted from their Excel serial number, as Excel does.
 */
public abstract class ExcelPoiFormatter {

    private ExcelPoiFormatter() {
    }

    public static String formatNumeric(String format, Locale locale, double value) {
        // The format index -1 matches no built-in format, so the format string alone decides the
        // output; a new DataFormatter is created on each call, so nothing is shared between
        // threads.
        return new DataFormatter(locale).formatRawCellContents(value, -1, format);
    }

    public static String formatDate(String format, Locale locale, LocalDate value) {
        // Copying the fields one by one into a java.time date keeps the calendar day without going
        // through any time zone.
        final double excelDate = DateUtil.getExcelDate(java.time.LocalDate.of(value.getYear(), value.getMonthOfYear(), value.getDayOfMonth()));
        return new DataFormatter(locale).formatRawCellContents(excelDate, -1, format);
    }

    public static String formatDate(String format, Locale locale, LocalDateTime value) {
        // Joda gives milliseconds while java.time takes nanoseconds, so 250 ms becomes 250 *
        // 1,000,000 = 250,000,000 ns.
        final java.time.LocalDateTime dateTime = java.time.LocalDateTime.of(
                value.getYear(), value.getMonthOfYear(), value.getDayOfMonth(),
                value.getHourOfDay(), value.getMinuteOfHour(), value.getSecondOfMinute(), value.getMillisOfSecond() * 1_000_000);
        return new DataFormatter(locale).formatRawCellContents(DateUtil.getExcelDate(dateTime), -1, format);
    }

    /**
     * The text of the fourth section of the format (positive;negative;zero;empty), e.g. "N/A" for
     * "#,##0;-#,##0;0;\"N/A\""; null when the format has no such section.
     */
    @Nullable
    public static String formatNull(String format) {
        final List<String> sections = splitSections(format);
        if (sections.size() < 4) {
            return null;
        }
        // The fourth section is parsed on its own as a one-section format and applied to 0.0.
        return CellFormat.getInstance(sections.get(3)).apply(0.0).text;
    }

    /**
     * Splits on the ';' that are not quoted, escaped or within brackets.
     */
    private static List<String> splitSections(String format) {
        final List<String> sections = new ArrayList<>();
        final StringBuilder section = new StringBuilder();
        boolean quoted = false;
        boolean bracketed = false;
        for (int ii = 0; ii < format.length(); ii++) {
            final char ch = format.charAt(ii);
            // A backslash outside quotes copies itself and the next character, so an escaped ';'
            // or '"' changes no state; a backslash as the last character is kept as plain text.
            if (ch == '\\' && !quoted && ii + 1 < format.length()) {
                section.append(ch).append(format.charAt(++ii));
                continue;
            }
            // Quotes and brackets are appended to the section, so the literal text and conditions
            // stay readable by POI.
            if (ch == '"' && !bracketed) {
                quoted = !quoted;
            } else if (ch == '[' && !quoted) {
                bracketed = true;
            } else if (ch == ']' && !quoted) {
                bracketed = false;
            } else if (ch == ';' && !quoted && !bracketed) {
                sections.add(section.toString());
                section.setLength(0);
                continue;
            }
            section.append(ch);
        }
        // The last section is always added, so an empty format gives one empty section and never
        // an empty list.
        sections.add(section.toString());
        return sections;
    }
}
