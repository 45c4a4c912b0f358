/*
 * Base for bitmap callbacks that aggregate the selected fact rows into a scalar result read
 * through asScalarEntity; the partitioned-page hook does nothing unless a subclass overrides it.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

public abstract class OlapFactsAggregationProcessor implements OlapBitmapCallback {

    public abstract OlapScalarEntity asScalarEntity();

    public void processingPartitionedFactPage(N_FactPage factPage) {
    }

}
