/*
 * Base for aggregators of a single facts tuple. It adds nothing to M_ClusterTupleAggregator beyond
 * marking the kind of aggregation by its type.
 */
package rallemex.iccube.cluster.master.facts;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

/**
 * Aggregates one facts tuple.
 */
public abstract class M_ClusterRegularTupleAggregator extends M_ClusterTupleAggregator {

    protected M_ClusterRegularTupleAggregator(GFContext context, GFFactsEvalTuple tuple) {
        super(context, tuple);
    }
}
