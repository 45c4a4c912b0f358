/*
 * Evaluates a measure for a single fact tuple by calling the local cluster's engine, passing the
 * session, statement and request refs, measure, tuple and query settings held by the base
 * aggregator, plus the measure group ref stored here. aggregateTuple wraps the evaluation in
 * listener callbacks when an instruction listener is active, pushes and pops the tuple around the
 * engine call when drillthrough is active, and then records the aggregation in the stats unless
 * they are frozen.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.cluster.master.facts.M_ClusterRegularTupleAggregator;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

public class M_LocalClusterRegularTupleAggregator
        extends M_ClusterRegularTupleAggregator {
    private final M_LocalCluster cluster;
    private final N_OlapEngine engine;
    private final S_MeasureGroupRef measureGroupRef;

    public M_LocalClusterRegularTupleAggregator(M_LocalCluster cluster,
                                                S_MeasureGroupRef measureGroupRef,
                                                GFContext context,
                                                GFFactsEvalTuple tuple) {
        super(context, tuple);
        this.cluster = cluster;
        // The engine is fetched from the cluster once and reused for every call.
        this.engine = cluster.getEngine();
        this.measureGroupRef = measureGroupRef;
    }

    /**
     * Sends the engine the same arguments as evalTuple and returns its filter for skipping empty
     * members.
     */
    public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(GFContext context) {
        return engine.getFastNonEmptyFilter(
                sessionContextRef,
                mdxStatementContextRef,
                mdxRequestContextRef,
                context,
                measureGroupRef,
                measure,
                tuple,
                overwrittenHierarchies,
                visualTotals,
                subCubes);
    }

    @Override
    public OlapScalarEntity aggregateTuple(GFContext context) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        boolean instrExecListening = context.isInstrExecListening();
        OlapScalarEntity res;
        // Both the listener and the active flag are needed; a listener that is present but not
        // listening takes the plain path.
        if ((listener != null) && instrExecListening) {
            res = doAggregateTupleAndListen(context, listener);
        } else {
            res = doAggregateTuple(context);
        }
        // Stats are recorded after the evaluation on both paths, but only while the context's
        // stats are not frozen.
        if (!context.isStatsFrozen()) {
            onTupleAggregate(tuple, measure);
        }
        return res;
    }

    private OlapScalarEntity doAggregateTupleAndListen(GFContext context,
                                                       OlapInstrExecListener listener) {
        listener.beginFactTupleAggregation(tuple);
        try {
            OlapScalarEntity res = doAggregateTuple(context);
            listener.endFactTupleAggregation(tuple, res);
            return res;
        } catch (RuntimeException ex) {
            listener.endFactTupleAggregationOnError(tuple, ex);
            throw ex;
        }
    }

    private OlapScalarEntity doAggregateTuple(GFContext context) {
        if (context.isDrillthroughActive()) {
            // While drillthrough is active, the tuple stays on the context's drillthrough stack
            // for the length of the engine call.
            context.pushCurrentTupleForDrillthrough(tuple);
        }
        OlapScalarEntity res = engine.evalTuple(sessionContextRef,
                mdxStatementContextRef,
                mdxRequestContextRef,
                context,
                measureGroupRef,
                measure,
                tuple,
                overwrittenHierarchies,
                visualTotals,
                subCubes);
        if (context.isDrillthroughActive()) {
            context.popCurrentTupleForDrillthrough();
        }
        return res;
    }
}
