package rallemex.iccube.cluster.master.facts;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

import org.jetbrains.annotations.Nullable;

/**
 * Aggregates the tuples iterated over a set: the facts of the seed tuple are selected once, then
 * each iterated tuple (set with iTuple before aggregateTuple) only narrows them.
 */
public abstract class M_ClusterSetTupleAggregator extends M_ClusterTupleAggregator {

    protected M_ClusterSetTupleAggregator(GFContext context, GFFactsEvalTuple tuple) {
        super(context, tuple);
    }

    /**
     * Set this before each aggregateTuple call, because the seed facts are selected once and only
     * this tuple changes between calls. It may be null.
     */
    public abstract void iTuple(@Nullable OlapTuple iTuple);
}
