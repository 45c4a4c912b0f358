/*
 * Converts input values to Boolean for boolean fact columns and partition keys, and keeps the base
 * class's refusal of vector columns. Three string rules differ: toJavaNativeValueInternally
 * accepts "true", "false", "1" and "0" ignoring case, parseJavaNativeValue accepts only "true" and
 * "false", and toJdbcForPartitionKey maps anything but "true" to false.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapBooleanScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OlapBuilderBooleanTypeConverter extends BaseOlapInputTypeConverter<Boolean> {
    public OlapBuilderBooleanTypeConverter() {
        super(Boolean.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapBooleanScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        // Boolean.valueOf never throws: "TRUE" gives true, while "1" or "yes" gives false.
        return Boolean.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Calls the hook directly, e.g. Integer 1 gives "true" and String "0" gives "false".
        var value_ = toJavaNativeValueInternally("partition-column", value);
        var strValue = value_.toString();
        return strValue;
    }

    @Override
    public Boolean toJavaNativeValueInternally(String columnName, Object inputValue) {
        if (inputValue instanceof Boolean) {
            return (Boolean) inputValue;
        } else if (inputValue instanceof Number) {
            // intValue truncates first, so 0.5 gives false and 2.7 gives true.
            return ((Number) inputValue).intValue() != 0;
        } else if (inputValue instanceof String) {
            if (((String) inputValue).equalsIgnoreCase("true") || ((String) inputValue).equalsIgnoreCase("1")) {
                return true;
            } else if (((String) inputValue).equalsIgnoreCase("false") || ((String) inputValue).equalsIgnoreCase("0")) {
                return false;
            }
        }
        // Reached for null, for other types and for strings such as "yes" or " true" with a
        // leading space.
        throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue);
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        // Returns null rather than throwing, so callers can test text. "1" and "0" are not
        // accepted here.
        if ("true".equalsIgnoreCase(inputValue)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(inputValue)) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }
}
