/*
 * Converts input values to a Joda LocalDate for date fact columns and partition keys. The hook
 * tries these in order: Joda and java.time date or date-time types, strings, any Number as epoch
 * seconds in UTC, Oracle Datum through its JDBC value, and finally the Joda LocalDate constructor.
 * Unlike the date-time converter, a string that is not all digits is parsed at once by the
 * LocalDate constructor and never reaches the later stages.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapDateScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.sql.Date;
import java.sql.SQLException;

import oracle.sql.Datum;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public final class OlapBuilderDateTypeConverter extends BaseOlapInputTypeConverter<LocalDate> {
    public OlapBuilderDateTypeConverter() {
        super(LocalDate.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapDateScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        // Date.valueOf needs the form yyyy-[m]m-[d]d and throws IllegalArgumentException for any
        // other form.
        return Date.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Output is the ISO form, e.g. epoch 86400 gives "1970-01-02".
        var value_ = toJavaNativeValueInternally("partition-column", value);
        var strValue = value_.toString();
        return strValue;
    }

    @Override
    public LocalDate toJavaNativeValueInternally(String columnName, Object inputValue) {
        if (inputValue instanceof LocalDate) {
            return (LocalDate) inputValue;
        } else if (inputValue instanceof java.time.LocalDate) {
            return CdJodaTimeUtil.toDate((java.time.LocalDate) inputValue);
        } else if (inputValue instanceof LocalDateTime dateTime) {
            // The time of day is dropped.
            return dateTime.toLocalDate();
        } else if (inputValue instanceof java.time.LocalDateTime) {
            return CdJodaTimeUtil.toDate((java.time.LocalDateTime) inputValue);
        } else if (inputValue instanceof String dataAsString) {
            // Digit-only strings are epoch seconds, e.g. "86400" gives 1970-01-02. If parsing
            // fails, the text goes on to the ISO parse below.
            if (StringUtils.isNumeric(dataAsString)) {
                try {
                    double epoch = Double.parseDouble(dataAsString);
                    return toLocalDate(epoch);
                } catch (NumberFormatException ignored) {
                }
            }
            // Parse failures here are outside the try below, so only the base toJavaNativeValue
            // wraps them.
            var dateAsTime = new LocalDate(dataAsString);
            return dateAsTime;
        }

        if (inputValue instanceof Number) {
            // Partial days round down in UTC, so 86399.9 gives 1970-01-01.
            double epoch = ((Number) inputValue).doubleValue();
            return toLocalDate(epoch);
        }
        try {
            if (inputValue instanceof Datum datum) {
                var date = new LocalDate(datum.toJdbc());
                return date;
            } else {
                var date = new LocalDate(inputValue);
                return date;
            }
        } catch (SQLException | RuntimeException ex) {
            // Catches SQLException from toJdbc and Joda's IllegalArgumentException for types it
            // cannot read.
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, ex);
        }
    }

    /**
     * UTC sets the date, so 86400 gives 1970-01-02 on any JVM.
     */
    private static LocalDate toLocalDate(double epochInSeconds) {
        java.util.Date jDate = new java.util.Date((long) (epochInSeconds * 1000));
        return new LocalDate(jDate, DateTimeZone.UTC);
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        try {
            // A time part is accepted but dropped, e.g. "1970-01-02T10:15" gives 1970-01-02.
            // Rejected text yields null.
            var date = ISODateTimeFormat.localDateOptionalTimeParser().parseLocalDate(inputValue);
            return date;
        } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }
}
