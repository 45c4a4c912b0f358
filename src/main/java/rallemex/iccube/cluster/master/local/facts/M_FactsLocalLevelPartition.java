/*
 * Describes one level-defined facts partition whose key is an integer partition index. The key
 * reaches the base class as the INTEGER input type together with its decimal string form, so index
 * 7 yields key value "7".
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.builder.type.OlapBuilderInputType;

public class M_FactsLocalLevelPartition extends M_FactsLocalPartition
{
    private final int partitionIdx;

    public M_FactsLocalLevelPartition( String nameForStats, int partitionIdx )
    {
        super( nameForStats );
        this.partitionIdx = partitionIdx;
    }

    /**
     * Variant used when restoring a partition. The backup ID goes to the base class, and the index
     * is kept as given.
     */
    public M_FactsLocalLevelPartition( int backupID, String nameForStats, int partitionIdx )
    {
        super( backupID, nameForStats );
        this.partitionIdx = partitionIdx;
    }

    @Override
    public String getKeyInputType()
    {
        return OlapBuilderInputType.INTEGER.name();
    }

    @Override
    public String getKeyValue()
    {
        return String.valueOf( partitionIdx );
    }

    public int getPartitionIdx()
    {
        return partitionIdx;
    }
}
