package rallemex.iccube.cluster.shared.perms;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

/**
 * Permissions of a schema whose role permissions are not built yet for a partitions load: they must be built before any query uses them, so asking for the
 * visible facts throws.
 */
public class S_FactNotCreatedLoadPartitionPermsDef implements S_FactPermsDef {

    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroupDef, N_FactBitmapContainer bitmapContainer) {
        // Neither null, which shows every row, nor an empty set is returned: a call here is a
        // sequencing error.
        throw new CdDoNotCallMeProgrammingException();
    }
}
