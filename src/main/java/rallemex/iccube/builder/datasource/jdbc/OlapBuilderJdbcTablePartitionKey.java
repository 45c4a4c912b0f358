/*
 * Pairs a partition key's string form with the value passed to JDBC, built either from a value
 * read through JDBC or from a string given in a command. Each factory derives the missing form
 * through the column's input type, and the private constructor means keys are made only through
 * these factories.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.iccube.builder.type.OlapBuilderInputType;

/**
 * Representation of a JDBC partition key
 */
public class OlapBuilderJdbcTablePartitionKey
    extends
    OlapBuilderAbstractTablePartitionKey
{
    private final Object jdbcValue;

    private OlapBuilderJdbcTablePartitionKey(OlapBuilderInputType columnType, String strValue, Object jdbcValue)
    {
        super(columnType, strValue);
        this.jdbcValue = jdbcValue;
    }

    public static OlapBuilderJdbcTablePartitionKey createFromJdbc(OlapBuilderInputType columnType, Object value)
    {
        // From JDBC, the raw value is kept as is and its string form is derived from the column
        // type.
        String strValue = columnType.toStringForPartitionKey(value);
        Object jdbcValue = value;
        return new OlapBuilderJdbcTablePartitionKey(columnType, strValue, jdbcValue);
    }

    public static OlapBuilderJdbcTablePartitionKey createFromCommand(OlapBuilderInputType columnType, String value)
    {
        String strValue = value;
        // From a command, the given string is kept and the JDBC value is converted from it by the
        // column type.
        Object jdbcValue = columnType.toJdbcForPartitionKey(value);
        return new OlapBuilderJdbcTablePartitionKey(columnType, strValue, jdbcValue);
    }

    public Object getJdbcValue()
    {
        return jdbcValue;
    }
}
