/*
 * Treats builder input values as plain strings. Values go into a modified UTF-8 string fact
 * column, and every conversion passes the text through unchanged or via toString, with no parsing
 * of partition keys.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapModifiedUtf8StringScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderStringTypeConverter extends BaseOlapInputTypeConverter<String> {

    public OlapBuilderStringTypeConverter() {
        super(String.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory,
                                                                   IOlapFactColumnId id,
                                                                   OlapBuilderInputType valueInputType) {
        return new OlapModifiedUtf8StringScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        return value;
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Any object is accepted through its toString, e.g. an Integer 5 gives "5"; a null value
        // throws NullPointerException.
        final String strValue = value.toString();
        return strValue;
    }

    @Override
    public String toJavaNativeValueInternally(final String columnName, final Object inputValue) {
        // This never raises the conversion error the numeric converters use; null input fails with
        // NullPointerException instead.
        return inputValue.toString();
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        // The text itself is the Comparable, so ordering is lexicographic: "10" sorts before "9".
        return inputValue;
    }
}
