/*
 * A concrete table partition key that adds no state or behaviour: it only hands a column input
 * type and its string value to the abstract partition key.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.iccube.builder.type.OlapBuilderInputType;

public class OlapBuilderBackupTablePartitionKey extends OlapBuilderAbstractTablePartitionKey {

    public OlapBuilderBackupTablePartitionKey(OlapBuilderInputType columnType, String strValue) {
        super(columnType, strValue);
    }
}
