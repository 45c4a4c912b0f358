/*
 * A partition of a table-partitioned measure group, identified by a table partition key. The key's
 * column type name and string value act as the partition's key type and key value. The constructor
 * that takes a backup ID creates a partition already carrying that ID, which setBackupID will then
 * refuse to change.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.type.OlapBuilderInputType;

public class M_FactsLocalTablePartition extends M_FactsLocalPartition {
    private final IOlapBuilderTablePartitionKey tablePartitionKey;

    public M_FactsLocalTablePartition(String nameForStats, IOlapBuilderTablePartitionKey tablePartitionKey) {
        super(nameForStats);
        this.tablePartitionKey = tablePartitionKey;
    }

    public M_FactsLocalTablePartition(int backupID, String nameForStats, IOlapBuilderTablePartitionKey tablePartitionKey) {
        super(backupID, nameForStats);
        this.tablePartitionKey = tablePartitionKey;
    }

    @Override
    public String getKeyInputType() {
        OlapBuilderInputType type = tablePartitionKey.getColumnType();
        // Returns the enum constant's name of the key's column type, not a display label.
        return type.name();
    }

    @Override
    public String getKeyValue() {
        // Passes on the key's own string form unchanged.
        return tablePartitionKey.getStrValue();
    }

    public IOlapBuilderTablePartitionKey getTablePartitionKey() {
        return tablePartitionKey;
    }
}
