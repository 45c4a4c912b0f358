/*
 * Handles string values in upper case. Like the plain string converter, it stores values in a
 * modified UTF-8 string fact column. Every conversion, partition keys included, upper-cases the
 * text, so "abc" and "ABC" map to the same key and value. All upper-casing uses
 * String.toUpperCase() with the JVM default locale.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapModifiedUtf8StringScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderUStringTypeConverter extends BaseOlapInputTypeConverter<String> {

    public OlapBuilderUStringTypeConverter() {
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
        // The JDBC key is upper-cased too, so it matches what toStringForPartitionKey produces for
        // the same input.
        return value.toUpperCase();
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        final String strValue = value.toString().toUpperCase();
        return strValue;
    }

    @Override
    public String toJavaNativeValueInternally(final String columnName, final Object inputValue) {
        // Non-string inputs are stringified first, e.g. an Integer 5 gives "5", which upper-casing
        // leaves unchanged; null throws NullPointerException.
        return inputValue.toString().toUpperCase();
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        // Lookups therefore compare against upper-case text, so "abc" and "Abc" parse to the same
        // value.
        return inputValue.toUpperCase();
    }
}
