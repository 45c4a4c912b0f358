/*
 * String-typed partition key holding one partition name, which the union table substitutes for
 * $PARTITION$ when it builds that partition's SQL.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.iccube.builder.type.OlapBuilderInputType;

class OlapBuilderJdbcUnionTablePartitionKey extends OlapBuilderAbstractTablePartitionKey {
    
    OlapBuilderJdbcUnionTablePartitionKey(final String partition) {
        super(OlapBuilderInputType.STRING, partition);
    }
}
