/*
 * Passes input values through as Comparable for comparable-entity fact columns. Partition key text
 * goes to JDBC unchanged and values are shown by toString, while parseJavaNativeValue returns null
 * for any text. Vector columns keep the base class's refusal.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OlapBuilderJavaObjectTypeConverter extends BaseOlapInputTypeConverter<Comparable> {
    public OlapBuilderJavaObjectTypeConverter() {
        super(Comparable.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapComparableEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        return value;
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Any non-null value is accepted here without going through the hook.
        var strValue = value.toString();
        return strValue;
    }

    @Override
    public Comparable toJavaNativeValueInternally(String columnName, Object inputValue) {
        // Only casts: null stays null, and a non-Comparable input throws ClassCastException, which
        // the base class does not wrap.
        return (Comparable) inputValue;
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        return null;
    }
}
