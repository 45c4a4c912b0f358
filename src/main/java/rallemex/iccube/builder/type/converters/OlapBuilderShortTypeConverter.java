/*
 * Converts builder input values to Short for short-typed columns, choosing the short scalar or
 * vector fact column classes and mapping partition keys between text and Short. The partition-key
 * parse is strict. The text paths in toJavaNativeValueInternally and parseJavaNativeValue instead
 * read the text as a double first and then narrow it, so fractional text is truncated instead of
 * rejected. toStringForPartitionKey goes through toJavaNativeValueInternally and shares its
 * failure cases.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapShortScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapShortVectorScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderShortTypeConverter extends BaseOlapInputTypeConverter<Short> {

    public OlapBuilderShortTypeConverter() {
        super(Short.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory,
                                                                   IOlapFactColumnId id,
                                                                   OlapBuilderInputType valueInputType) {
        return new OlapShortScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory,
                                                                         IOlapFactColumnId id,
                                                                         OlapBuilderInputType valueInputType) {
        return new OlapShortVectorScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(final String value) {
        // Short.valueOf accepts only integers within -32768..32767, so "1.5" or "40000" throw
        // NumberFormatException.
        return Short.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        final Short value_ = toJavaNativeValueInternally("partition-column", value);
        final String strValue = value_.toString();
        return strValue;
    }

    @Override
    public Short toJavaNativeValueInternally(final String columnName, final Object inputValue) {
        if (inputValue instanceof Short)
            return (Short) inputValue;

        if (inputValue instanceof String)
            return Double.valueOf((String) inputValue).shortValue();

        if (inputValue instanceof Number)
            return ((Number) inputValue).shortValue();

        // Null and non-numeric objects such as a Date land here.
        throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue);
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(final String inputValue) {
        // Follows the same Double-then-narrow rule as the String branch of
        // toJavaNativeValueInternally, but malformed text yields null rather than an exception.
        try {
            // 0.1 -> (short) 0
            return Double.valueOf(inputValue).shortValue();
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }
}
