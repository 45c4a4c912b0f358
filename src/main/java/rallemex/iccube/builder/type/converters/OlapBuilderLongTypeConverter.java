/*
 * Converts builder input values to Long for long-typed columns. It picks the long scalar or vector
 * fact column classes, turns partition-key text into a Long and back, and coerces arbitrary input
 * objects to Long. toStringForPartitionKey goes through toJavaNativeValueInternally, so both
 * accept the same inputs and fail the same way. parseJavaNativeValue is the lenient path: it
 * yields null instead of throwing.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapLongScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapLongVectorScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderLongTypeConverter extends BaseOlapInputTypeConverter<Long> {

    public OlapBuilderLongTypeConverter() {
        super(Long.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory,
                                                                   IOlapFactColumnId id,
                                                                   OlapBuilderInputType valueInputType) {
        return new OlapLongScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory,
                                                                         IOlapFactColumnId id,
                                                                         OlapBuilderInputType valueInputType) {
        return new OlapLongVectorScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        // Long.valueOf accepts only whole-number text, so "12" gives 12 but "12.5" or empty text
        // throws NumberFormatException.
        return Long.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // The fixed label is only passed as the column name to the conversion error raised for
        // unsupported inputs; an Integer 7 yields "7".
        final Long value_ = toJavaNativeValueInternally("partition-column", value);
        final String strValue = value_.toString();
        return strValue;
    }

    @Override
    public Long toJavaNativeValueInternally(final String columnName, final Object inputValue) {
        if (inputValue instanceof Long)
            return (Long) inputValue;

        // Text must be a plain integer: "42" works, but "4.2" throws NumberFormatException rather
        // than the conversion error below.
        if (inputValue instanceof String)
            return Long.valueOf((String) inputValue);

        // Other numbers are narrowed by longValue, so a Double 3.9 becomes 3; a Long never gets
        // here because it is returned as-is above.
        if (inputValue instanceof Number)
            return ((Number) inputValue).longValue();

        // Null also lands here, since instanceof is false for null.
        throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue);
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(final String inputValue) {
        try {
            // Unparsable or null text gives null rather than an exception, e.g. "abc" gives null
            // while "-5" gives -5 boxed as Long.
            return Long.parseLong(inputValue);
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }
}
