/*
 * Turns a cell value into its formatted string entity according to a FORMAT_STRING cell property.
 * The public format evaluates the property against the cell and, if that yields a string entity,
 * picks a path for it. A formatter string entity formats the value itself. "$Embedded$" yields
 * null. A name found in predefinedStyles is handled by a fixed decimal pattern, the locale's
 * currency format, an elapsed-time layout or boolean captions. Anything else goes to the cell's
 * own special formatter, or to Excel or Java syntax formatting. A missing property, a null result
 * or a non-string result falls back to asString. predefinedStyles is filled once in the static
 * initializer and only read afterwards.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapFormatterStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public abstract class OlapFormatStringHelper {
    /**
     * Keys are upper-cased, and lookups upper-case the format too, so matching ignores case; the
     * boolean styles are keyed with "/" in place of "_", so "yes/no" finds the Yes_No entry.
     */
    private static final Map<String, PredefinedFormatter> predefinedStyles = new HashMap<>();
    /**
     * printZeroAlways keeps zero fields, and minimumPrintedDigits pads each one, so 3,600,000 ms
     * prints as "01h 00m 00s 000ms" rather than dropping the empty fields.
     */
    private static PeriodFormatter
            Formatter_ElapsedMillis_H_M_S_MS = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendSuffix("h ").minimumPrintedDigits(2).appendMinutes().appendSuffix("m ").minimumPrintedDigits(2).appendSeconds().appendSuffix("s ").minimumPrintedDigits(3).appendMillis().appendSuffix("ms").toFormatter(),
            Formatter_ElapsedMillis_M_S_MS = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m ").minimumPrintedDigits(2).appendSeconds().appendSuffix("s ").minimumPrintedDigits(3).appendMillis().appendSuffix("ms").toFormatter(),
            Formatter_ElapsedMillis_S_MS = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendSeconds().appendSuffix("s ").minimumPrintedDigits(3).appendMillis().appendSuffix("ms").toFormatter(),
            Formatter_ElapsedMillis_MS = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(3).appendMillis().appendSuffix("ms").toFormatter();

    static {
        // Two fraction digits without grouping: 3.14159 becomes "3.14".
        predefinedStyles.put(OlapFormatStringName.Fixed.name().toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatNumeric(locale, cellValue, "0.00");
            }
        });

        // The "%" suffix makes DecimalFormat multiply by 100, so 0.1234 becomes "12.34%".
        predefinedStyles.put(OlapFormatStringName.Percent.name().toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatNumeric(locale, cellValue, "0.00%");
            }
        });

        // Grouping and decimal separators come from the locale: 1234567.891 becomes "1,234,567.89"
        // under an English locale.
        predefinedStyles.put(OlapFormatStringName.Standard.name().toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatNumeric(locale, cellValue, "###,##0.00");
            }
        });

        // Uses the locale's currency format instead of a fixed pattern.
        predefinedStyles.put(OlapFormatStringName.Currency.name().toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatCurrency(locale, cellValue);
            }
        });

        // One integer digit before the exponent: 12345 becomes "1.23E4".
        predefinedStyles.put(OlapFormatStringName.Scientific.name().toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatNumeric(locale, cellValue, "0.00E0");
            }
        });

        predefinedStyles.put(OlapFormatStringName.ElapsedMillis.name().toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatElapsedTime(locale, cellValue);
            }
        });

        // The format string passed on is the one the user wrote, not the upper-cased key, so its
        // captions keep their casing: "yes/no" prints "yes" or "no".
        predefinedStyles.put(OlapFormatStringName.Yes_No.name().replace("_", "/").toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatBoolean(cellValue, format);
            }
        });

        predefinedStyles.put(OlapFormatStringName.True_False.name().replace("_", "/").toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatBoolean(cellValue, format);
            }
        });

        predefinedStyles.put(OlapFormatStringName.On_Off.name().replace("_", "/").toUpperCase(), new PredefinedFormatter() {
            @Override
            public OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue) {
                return formatBoolean(cellValue, format);
            }
        });
    }

    /**
     * Returns null when there is nothing to show: a null or MDX-null cell with no usable format,
     * "$Embedded$", or a formatter that produced no text.
     */
    @Nullable
    public static OlapScalarEntity format(GFCellPropertyEvalContext context, @Nullable OlapCellPropertyValue formatStringValue, @Nullable OlapScalarEntity cellValue) {
        if (formatStringValue == null) {
            return asString(cellValue);
        }

        // The property is evaluated with the cell value, so the format string may differ from cell
        // to cell.
        OlapScalarEntity formatString = formatStringValue.eval(context, cellValue);
        if (formatString == null) {
            return asString(cellValue);
        }

        // A result that is not a string entity is ignored, and the value is shown as its plain
        // string.
        if (formatString instanceof OlapAbstractStringEntity) {
            return format(context, (OlapAbstractStringEntity) formatString, cellValue);
        }

        return asString(cellValue);
    }

    @Nullable
    private static OlapScalarEntity format(GFCellPropertyEvalContext context, OlapAbstractStringEntity formatString, @Nullable OlapScalarEntity cellValue) {
        // Formatter entities skip the locale, the "$Embedded$" check and the predefined lookup
        // altogether.
        if (formatString instanceof OlapFormatterStringEntity) {
            return format(context, (OlapFormatterStringEntity) formatString, cellValue);
        }

        Locale locale = context.getFormattedValueLocale(cellValue);
        String format = formatString.value();

        // Checked before the predefined lookup, so "$Embedded$" in any case always yields null.
        if ("$Embedded$".equalsIgnoreCase(format)) {
            return null;
        }

        PredefinedFormatter predefinedFormatter = predefinedStyles.get(format.toUpperCase());
        if (predefinedFormatter != null) {
            return predefinedFormatter.format(locale, format, cellValue);
        }

        // Predefined styles above still run for a null cell, but a custom format string with a
        // null cell yields null.
        if (cellValue != null) {
            // A cell with a special formatter uses it and skips the choice of syntax.
            if (cellValue.hasSpecialFormatter())
                return new OlapStringEntity<>(cellValue.specialFormat(locale, format));

            // We have to choose the format string syntax
            OlapFormatStringSyntax actualFormatStringSyntax;
            // A syntax carried by the string entity itself wins; only an unmarked string falls
            // back to the context's default.
            if (formatString.isExcelFormatString()) {
                actualFormatStringSyntax = OlapFormatStringSyntax.EXCEL;
            } else if (formatString.isJavaFormatString()) {
                actualFormatStringSyntax = OlapFormatStringSyntax.JAVA;
            } else {
                actualFormatStringSyntax = context.getDefaultFormatStringSyntax();
            }

            switch (actualFormatStringSyntax) {
                case EXCEL:
                    return formatExcel(context, locale, cellValue, format);
                case JAVA:
                    return formatJava(context, locale, cellValue, format);
                default:
                    // Reached only if OlapFormatStringSyntax gains a constant that this switch
                    // does not handle.
                    throw new CdProgrammingException("internal error : unexpected FORMAT_STRING syntax [" + actualFormatStringSyntax + "]");
            }
        }

        return null;
    }

    /**
     * Only an MDX null yields null; a null cell or a zero value takes the false caption. For
     * "On/Off", 2.0 gives "On" and 0 gives "Off".
     */
    @Nullable
    private static OlapScalarEntity formatBoolean(@Nullable OlapScalarEntity cellValue, String format) {
        if (cellValue != null && cellValue.isMdxNull())
            return null;

        Double asInt = (Double) (cellValue == null ? null : cellValue.asJavaNativeValue(Double.class));
        String[] split = format.split("/");
        if (asInt != null && asInt != 0) {
            String trueCaption = split.length > 0 ? split[0] : "True";
            return new OlapStringEntity<>(trueCaption);
        } else {
            String falseCaption = split.length > 1 ? split[1] : "False";
            return new OlapStringEntity<>(falseCaption);
        }
    }

    /**
     * The cell does the Excel formatting itself; a null result is passed through as null.
     */
    @Nullable
    private static OlapScalarEntity formatExcel(GFCellPropertyEvalContext context, Locale locale, OlapScalarEntity cellValue, String actualFormatString) {
        String formatted = cellValue.excelFormat(context, locale, actualFormatString);
        return formatted == null ? null : new OlapStringEntity<>(formatted);
    }

    /**
     * The cell does the Java formatting itself; a null result is passed through as null.
     */
    @Nullable
    private static OlapScalarEntity formatJava(GFCellPropertyEvalContext context, Locale locale, OlapScalarEntity cellValue, String actualFormatString) {
        String formatted = cellValue.javaFormat(context, locale, actualFormatString);
        return formatted == null ? null : new OlapStringEntity<>(formatted);
    }

    @Nullable
    private static OlapScalarEntity format(GFCellPropertyEvalContext context, OlapFormatterStringEntity formatString, @Nullable OlapScalarEntity cellValue) {
        return formatString.format(context, cellValue);
    }

    /**
     * Only numeric entities get the pattern; any other value, including null, goes through
     * asString.
     */
    @Nullable
    private static OlapScalarEntity formatNumeric(Locale locale, @Nullable OlapScalarEntity cellValue, String pattern) {
        if (cellValue instanceof OlapNumericEntity) {
            double value = ((OlapNumericEntity) cellValue).value();

            DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
            // NaN and infinity are printed as fixed English words, whatever symbols the locale
            // would give.
            symbols.setNaN("NaN");
            symbols.setInfinity("Infinity");

            // A new DecimalFormat is built on each call, so no mutable formatter is shared between
            // threads.
            DecimalFormat format = new DecimalFormat(pattern, symbols);

            return new OlapStringEntity<>(format.format(value));
        }

        return asString(cellValue);
    }

    /**
     * Under Locale.US, 1234.5 becomes "$1,234.50"; non-numeric values go through asString.
     */
    @Nullable
    private static OlapScalarEntity formatCurrency(Locale locale, @Nullable OlapScalarEntity cellValue) {
        if (cellValue instanceof OlapNumericEntity) {
            double value = ((OlapNumericEntity) cellValue).value();

            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

            return new OlapStringEntity<>(currencyFormatter.format(value));
        }

        return asString(cellValue);
    }

    /**
     * The largest unit reached picks the layout, so only fields from that unit down are printed.
     * For example 61,500 gives "01m 01s 500ms", 1,000 gives "01s 000ms" and 999 gives "999ms".
     */
    @Nullable
    private static OlapScalarEntity formatElapsedTime(Locale locale, @Nullable OlapScalarEntity cellValue) {
        if (cellValue instanceof OlapNumericEntity) {
            long elapsed = ((OlapNumericEntity) cellValue).longValue();

            if (elapsed >= 3_600_000) {
                // withLocale returns a new formatter, so the shared static formatter is never
                // changed.
                PeriodFormatter format = Formatter_ElapsedMillis_H_M_S_MS.withLocale(locale);

                return new OlapStringEntity<>(format.print(new Period(elapsed)));
            } else if (elapsed >= 60_000) {
                PeriodFormatter format = Formatter_ElapsedMillis_M_S_MS.withLocale(locale);

                return new OlapStringEntity<>(format.print(new Period(elapsed)));
            } else if (elapsed >= 1_000) {
                PeriodFormatter format = Formatter_ElapsedMillis_S_MS.withLocale(locale);

                return new OlapStringEntity<>(format.print(new Period(elapsed)));
            } else {
                PeriodFormatter format = Formatter_ElapsedMillis_MS.withLocale(locale);

                return new OlapStringEntity<>(format.print(new Period(elapsed)));
            }
        }

        return asString(cellValue);
    }

    /**
     * A null cell and an MDX null both yield null, so callers never get an empty string for them.
     */
    @Nullable
    private static OlapScalarEntity asString(OlapScalarEntity cellValue) {
        if (cellValue == null || cellValue.isMdxNull())
            return null;
        return new OlapStringEntity<>(cellValue.asString());
    }

    /**
     * Receives the original format string as well as the locale, so the boolean styles can read
     * their captions from it.
     */
    private interface PredefinedFormatter {
        @Nullable
        OlapScalarEntity format(Locale locale, String format, @Nullable OlapScalarEntity cellValue);
    }
}
