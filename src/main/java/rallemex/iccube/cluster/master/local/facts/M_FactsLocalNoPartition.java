/*
 * The one partition of an unpartitioned measure group, keyed like other partitions with a fixed
 * integer-typed key.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.builder.type.OlapBuilderInputType;

public class M_FactsLocalNoPartition
    extends M_FactsLocalPartition
{
    public M_FactsLocalNoPartition(String nameForStats)
    {
        super(nameForStats);
    }

    public M_FactsLocalNoPartition(int backupID, String nameForStats)
    {
        super(backupID, nameForStats);
    }

    @Override
    public String getKeyInputType()
    {
        return OlapBuilderInputType.INTEGER.name();
    }

    @Override
    public String getKeyValue()
    {
        // Constant value paired with the INTEGER input type above; every instance reports the same
        // key.
        return "0";
    }
}
