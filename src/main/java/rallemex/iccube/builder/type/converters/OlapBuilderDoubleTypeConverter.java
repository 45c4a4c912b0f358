/*
 * Converts input values to Double for scalar and vector double fact columns and partition keys.
 * Strings go through Double.valueOf, whose NumberFormatException the base class wraps. Other
 * Numbers widen with doubleValue, and anything else, null included, is rejected.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapDoubleScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapDoubleVectorScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OlapBuilderDoubleTypeConverter extends BaseOlapInputTypeConverter<Double> {
    public OlapBuilderDoubleTypeConverter() {
        super(Double.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapDoubleScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        // Overrides the base refusal, so double vector columns are supported.
        return new OlapDoubleVectorScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        // Double.valueOf trims surrounding spaces and accepts forms such as "1e3" or "NaN". Other
        // text throws NumberFormatException.
        return Double.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Output uses Double.toString, e.g. Integer 3 gives "3.0" and "1e3" gives "1000.0".
        var value_ = toJavaNativeValueInternally("partition-column", value);
        var strValue = value_.toString();
        return strValue;
    }

    @Override
    public Double toJavaNativeValueInternally(String columnName, Object inputValue) {
        if (inputValue instanceof Double) {
            return (Double) inputValue;
        } else if (inputValue instanceof String) {
            return Double.valueOf((String) inputValue);
        } else if (inputValue instanceof Number) {
            // Long values above 2^53 may lose low digits in the widening, e.g. 9007199254740993
            // becomes 9007199254740992.
            return ((Number) inputValue).doubleValue();
        }
        // Reached for null and for types such as Boolean or dates.
        throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue);
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        try {
            // Returns null for text that Double.parseDouble rejects, so callers can test text.
            return Double.parseDouble(inputValue);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
