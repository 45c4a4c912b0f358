/*
 * Evaluates a measure over the members of an iterated set. The caller sets the current tuple
 * through iTuple, and aggregateTuple then has the engine evaluate it inside a set-evaluator
 * context. The constructor builds that context ref, takes the request refs from its init data and
 * registers the context with the cluster. onFinally deletes it again before the base cleanup runs,
 * so the two bracket the aggregator's use. The lambda tuple and the iterated tuple together form
 * the substituted fact tuple shown to listeners and to drillthrough, while the engine itself
 * receives only the iterated tuple.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.cluster.master.facts.M_ClusterSetTupleAggregator;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

public class M_LocalClusterSetTupleAggregator
        extends M_ClusterSetTupleAggregator {
    private final M_LocalCluster cluster;
    private final N_OlapEngine engine;
    private final S_MeasureGroupRef measureGroupRef;
    /**
     * Combined with the current iterated tuple through replaceIteratedTupleForSetEvaluation to
     * build the tuple that listeners and drillthrough see.
     */
    private final OlapTuple lambdaTuple;
    /**
     * Kept only so that getTupleD can return it.
     */
    private final OlapBitSet evalTupleD;
    private final S_MdxStatementRequestContextRef statementContextRef;
    private final S_MdxRequestContextRef mdxRequestContextRef;
    private final S_SetEvaluatorContextRef contextRef;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  F I E L D S
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private OlapTuple iTuple;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  C O N S T R U C T O R
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public M_LocalClusterSetTupleAggregator(M_LocalCluster cluster,
                                            S_MeasureGroupRef measureGroupRef,
                                            GFContext context,
                                            OlapTuple lambdaTuple,
                                            GFFactsEvalTuple tuple,
                                            OlapBitSet evalTupleD) {
        super(context, tuple);
        this.cluster = cluster;
        this.engine = cluster.getEngine();
        this.measureGroupRef = measureGroupRef;
        this.lambdaTuple = lambdaTuple;
        this.evalTupleD = evalTupleD;
        // The context ref wraps this aggregator, and its init data supplies the statement and
        // request refs stored just below.
        this.contextRef = new S_SetEvaluatorContextRef(this);
        S_SetEvaluatorContextInitData initData = contextRef.createObjectInitData();
        this.statementContextRef = initData.getMdxStatementContextRef();
        this.mdxRequestContextRef = initData.getMdxRequestContextRef();
        // Registers the set-evaluator context under the session ref. onFinally deletes it, so each
        // instance must be finished to release it.
        cluster.createSetEvaluatorContext(sessionContextRef, initData);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  P U B L I C    I N T E R F A C E
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onFinally() {
        // The cluster context is deleted before the base class cleanup runs.
        cluster.deleteSetEvaluatorContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef, contextRef);
        super.onFinally();
    }

    public String __debug() {
        return measure.getNameX();
    }

    public S_MeasureGroupRef getMeasureGroupRef() {
        return measureGroupRef;
    }

    public OlapBitSet getTupleD() {
        return evalTupleD;
    }

    @Override
    public void iTuple(@Nullable OlapTuple iTuple) {
        this.iTuple = iTuple;
        // touchCategories is called on the new tuple even when it is null.
        IOlapMembers.touchCategories(iTuple);
    }

    private OlapTuple assertIteratedTuple() {
        if (iTuple == null) {
            throw new RuntimeException("internal error: missing iterator tuple");
        }
        return iTuple;
    }

    @Override
    public OlapScalarEntity aggregateTuple(GFContext context) {
        // Fails fast with an internal error if no iterated tuple has been set yet.
        OlapTuple iTuple = assertIteratedTuple();
        OlapInstrExecListener listener = context.getInstrExecListener();
        OlapScalarEntity res;
        if ((listener != null) && context.isInstrExecListening()) {
            res = doAggregateTupleAndListen(listener, context, iTuple);
        } else {
            res = doAggregateTuple(context, iTuple);
        }
        return res;
    }

    private OlapScalarEntity doAggregateTupleAndListen(OlapInstrExecListener listener,
                                                       GFContext context,
                                                       OlapTuple iTuple) {
        // The substituted tuple is built only for the listener; the engine call below still
        // receives the raw iterated tuple.
        GFFactsEvalTuple xTuple = tuple.replaceIteratedTupleForSetEvaluation(context, lambdaTuple, iTuple);
        listener.beginFactSetTupleAggregation(measure, xTuple);
        OlapScalarEntity res = doAggregateTuple(context, iTuple);
        listener.endFactSetTupleAggregation(measure, xTuple, res);
        return res;
    }

    private OlapScalarEntity doAggregateTuple(GFContext context,
                                              OlapTuple iTuple) {
        if (context.isDrillthroughActive()) {
            // The substituted tuple, not the raw iterated one, is the one pushed for drillthrough.
            GFFactsEvalTuple xTuple = tuple.replaceIteratedTupleForSetEvaluation(context, lambdaTuple, iTuple);
            context.pushCurrentTupleForDrillthrough(xTuple);
        }
        // Unlike the regular aggregator, neither the measure nor the fact tuple is passed here:
        // the engine call takes the set-evaluator context ref and the iterated tuple.
        OlapScalarEntity res = engine.evalSetTuple(sessionContextRef,
                mdxStatementContextRef,
                mdxRequestContextRef,
                contextRef,
                context,
                iTuple);
        if (context.isDrillthroughActive()) {
            context.popCurrentTupleForDrillthrough();
        }
        // Stats are recorded once per iterated tuple, and only while the context's stats are not
        // frozen.
        if (iTuple != null) {
            if (!context.isStatsFrozen()) {
                onTupleAggregateSet(iTuple, measure);
            }
        }
        return res;
    }
}
