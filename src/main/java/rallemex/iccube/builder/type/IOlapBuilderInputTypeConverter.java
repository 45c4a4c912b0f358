package rallemex.iccube.builder.type;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

/**
 * TYPE must match the Java class reported by getType, which OlapBuilderInputType checks against
 * its XMLA type at enum creation.
 */
public interface IOlapBuilderInputTypeConverter<TYPE extends Comparable> {
    /**
     * Java class of native values; enum constructor fails if the XMLA type is not compatible with
     * it, and sameUnderlyingType compares it by identity.
     */
    Class<TYPE> getType();

    /**
     * IMPORTANT: lists MUST NOT allocate and initialize at creation time
     *
     * @param listFactory - a factory to enable list reuse, may be null, importantly - list will be initialized by caller
     *                    so we don't allocated if we will not use 'high-level' function like add{list} !!
     *                    in same time factory can cache any data between list need any (as regex in parsing, optimization int -> string if all same ...etc)
     */
    OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType inputType);

    /**
     * Vector variant of the fact column; OlapBuilderInputType only reports array support for the
     * numeric types.
     */
    OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType inputType);

    /**
     * Turns the textual partition key into the value bound on the JDBC side;
     * toStringForPartitionKey goes the other way.
     */
    Object toJdbcForPartitionKey(String value);

    String toStringForPartitionKey(Object value);

    /**
     * This is 'LOSSY' conversion like in list we want to check for duplicates in text fields
     * <p>
     * One more important observation is that this logic SHOULD NOT use {@link #toJavaNativeValue(String, Object)} in order to allow fact list to cache data
     * and if inputValue is in format suitable for conversion to Olap scalar like String - then it can be fast wrap without overhead for conversion
     */
    OlapScalarEntity toScalarEntity(Object inputValue);

    /**
     * input value may be null or "input" value which returned by jdbc or native data source
     *
     * @param columnName - just for logging
     * @param inputValue - input value
     * @return native comparable value or null if such cannot be extracted
     */
    TYPE toJavaNativeValue(String columnName, Object inputValue);

    /**
     * This is used to convert variants into native values (for binding variants)
     *
     * @param inputValue - input value coming from user
     * @return parsed value or null if cannot parse
     */
    @Nullable Comparable parseJavaNativeValue(String inputValue);
}
