/*
 * Converts input values to a Joda LocalDateTime for date-time fact columns and partition keys. The
 * hook tries these in order: Joda and java.time date types, all-digit strings as epoch seconds,
 * any Number as epoch seconds, Oracle Datum through its JDBC value, and finally the Joda
 * LocalDateTime constructor for anything else. Failures of that last stage are wrapped with the
 * column name inside the hook itself.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapDateTimeScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.sql.Timestamp;
import java.sql.SQLException;
import java.util.Objects;

import oracle.sql.Datum;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public class OlapBuilderDateTimeTypeConverter extends BaseOlapInputTypeConverter<LocalDateTime> {
    public OlapBuilderDateTimeTypeConverter() {
        super(LocalDateTime.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapDateTimeScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    /**
     * LocalDateTime.toDate reads the fields in the JVM default zone, so the Timestamp keeps the
     * same local date and time.
     */
    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        // The key is read as an ISO local date with an optional time part ("2020-01-31" gives
        // midnight), and the time part is kept so the key matches the stored timestamp.
        return new Timestamp(LocalDateTime.parse(value).toDate().getTime());
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Output is the ISO form, e.g. epoch 0 gives "1970-01-01T00:00:00.000".
        var value_ = toJavaNativeValueInternally("partition-column", value);
        var strValue = value_.toString();
        return strValue;
    }

    @Override
    public LocalDateTime toJavaNativeValueInternally(String columnName, Object inputValue) {
        if (inputValue instanceof LocalDateTime) {
            return (LocalDateTime) inputValue;
        } else if (inputValue instanceof java.time.LocalDateTime) {
            return CdJodaTimeUtil.toDateTime((java.time.LocalDateTime) inputValue);
        } else if (inputValue instanceof LocalDate localDate) {
            // A date becomes midnight of that day.
            return new LocalDateTime(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth(), 0, 0);
        } else if (inputValue instanceof java.time.LocalDate) {
            return CdJodaTimeUtil.toDateTime((java.time.LocalDate) inputValue);
        } else if (inputValue instanceof String dataAsString && StringUtils.isNumeric(dataAsString)) {
            try {
                // If parsing fails, the string falls through to the later stages instead of
                // failing here.
                double epoch = Double.parseDouble(dataAsString);
                return toLocalDateTime((long) epoch);
            } catch (NumberFormatException ignored) {
            }
        }

        // Fractions survive to the millisecond: 1.5 gives 1970-01-01T00:00:01.500.
        if (inputValue instanceof Number) {
            double epoch = ((Number) inputValue).doubleValue();
            return toLocalDateTime(epoch);
        }
        try {
            // toJdbc may throw SQLException, which the catch below wraps.
            if (inputValue instanceof Datum datum) {
                return new LocalDateTime(datum.toJdbc());
            } else {
                // Null is rejected here rather than being accepted by Joda as the current moment.
                return new LocalDateTime(Objects.requireNonNull(inputValue));
            }
        } catch (SQLException | RuntimeException ex) {
            // RuntimeException covers Joda's IllegalArgumentException for unsupported types or bad
            // text, and the NullPointerException from requireNonNull.
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, ex);
        }
    }

    /**
     * Seconds are scaled to milliseconds and truncated, and the UTC zone sets the local fields.
     * For example, 3600 gives 1970-01-01T01:00 on any JVM.
     */
    private static LocalDateTime toLocalDateTime(double epochInSeconds) {
        java.util.Date jDate = new java.util.Date((long) (epochInSeconds * 1000));
        return new LocalDateTime(jDate, DateTimeZone.UTC);
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        try {
            // Accepts a date with an optional time, e.g. "1970-01-02" or "1970-01-02T10:15". Text
            // it rejects yields null instead of an exception.
            var dateTime = ISODateTimeFormat.localDateOptionalTimeParser().parseDateTime(inputValue);
            return new LocalDateTime(dateTime);
        } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }
}
