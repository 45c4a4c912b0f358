/*
 * Converts input values to Float for scalar and vector float fact columns and partition keys.
 * Strings go through Float.valueOf, whose NumberFormatException the base class wraps. Other
 * Numbers narrow with floatValue, and anything else, null included, is rejected.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapFloatScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapFloatVectorScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OlapBuilderFloatTypeConverter extends BaseOlapInputTypeConverter<Float> {
    public OlapBuilderFloatTypeConverter() {
        super(Float.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapFloatScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    /**
     * Overrides the base refusal, so float vector columns are supported.
     */
    @Override
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapFloatVectorScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        // Float.valueOf trims spaces and accepts forms such as "1e3". Other text throws
        // NumberFormatException.
        return Float.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Output uses Float.toString, e.g. Integer 3 gives "3.0".
        var value_ = toJavaNativeValueInternally("partition-column", value);
        var strValue = value_.toString();
        return strValue;
    }

    @Override
    public Float toJavaNativeValueInternally(String columnName, Object inputValue) {
        if (inputValue instanceof Float) {
            return (Float) inputValue;
        } else if (inputValue instanceof String) {
            return Float.valueOf((String) inputValue);
        } else if (inputValue instanceof Number) {
            // Narrowing rounds to the nearest float: Integer 16777217 gives 1.6777216E7 and Double
            // 1e40 gives Infinity.
            return ((Number) inputValue).floatValue();
        }
        // Reached for null and for types such as Boolean or dates.
        throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue);
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        try {
            // Returns null for text that Float.parseFloat rejects, so callers can test text.
            return Float.parseFloat(inputValue);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
