/*
 * Converts input values to Integer for scalar and vector integer fact columns and partition keys.
 * Text is read as a double and truncated toward zero, so "2.9" gives 2, "-2.9" gives -2 and "1e3"
 * gives 1000. Other Numbers narrow with intValue. Anything else, null included, is rejected.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapIntVectorScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapIntegerScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OlapBuilderIntegerTypeConverter extends BaseOlapInputTypeConverter<Integer> {
    public OlapBuilderIntegerTypeConverter() {
        super(Integer.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapIntegerScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    /**
     * Overrides the base refusal, so integer vector columns are supported.
     */
    @Override
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapIntVectorScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        // Integer.valueOf takes only whole-number text, so "2.5" throws NumberFormatException here
        // even though the hook accepts it.
        return Integer.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Text is normalised, e.g. "2.9" gives "2" and "007" gives "7".
        var value_ = toJavaNativeValueInternally("partition-column", value);
        var strValue = value_.toString();
        return strValue;
    }

    @Override
    public Integer toJavaNativeValueInternally(String columnName, Object inputValue) {
        if (inputValue instanceof Integer) {
            return (Integer) inputValue;
        } else if (inputValue instanceof String) {
            return Double.valueOf((String) inputValue).intValue();
        } else if (inputValue instanceof Number) {
            // Double 1e10 clamps to Integer.MAX_VALUE, and Double 3.7 truncates to 3.
            return ((Number) inputValue).intValue();
        }
        // Reached for null and for types such as Boolean.
        throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue);
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        try {
            // Uses the same truncation as the hook, e.g. "3.7" gives 3. Non-numeric text gives
            // null.
            return Double.valueOf(inputValue).intValue();
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
