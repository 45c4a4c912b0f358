/*
 * Base for cluster-side aggregation of a facts tuple. The static aggregateTuple asks the measure's
 * fact manager for a concrete aggregator, runs it and calls onFinally in a finally block.
 * createSetEvaluator asks the manager for a set aggregator and hands it as the seed to a
 * GFFastSetEvaluator. The constructor captures what a subclass needs for its request: context
 * refs, the measure, the overwritten hierarchies converted to their shared definition, the visual
 * totals and the sub-cubes. Subclasses implement aggregateTuple and report each aggregation to the
 * statement context through onTupleAggregate or onTupleAggregateSet.
 */
package rallemex.iccube.cluster.master.facts;

import rallemex.iccube.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.lambda.GFFastSetEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.executors.lambda.GFSetEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Evaluates a facts tuple of one measure group on the cluster. It captures the cluster refs of the
 * statement being evaluated (session, statement, and its dynamic request context once created,
 * else the static one) and the tuple's filters.
 */
public abstract class M_ClusterTupleAggregator {
    /**
     * Kept private; subclasses reach it only through the two reporting hooks at the end.
     */
    private final OlapMdxStatementExecutionContext sContext;

    protected final S_MdxSessionContextRef sessionContextRef;
    protected final S_MdxStatementRequestContextRef mdxStatementContextRef;
    protected final S_MdxRequestContextRef mdxRequestContextRef;

    protected final GFFactsEvalTuple tuple;
    protected final OlapMeasureMember measure;
    @Nullable
    protected final S_TupleDimensionalityDef overwrittenHierarchies;
    @Nullable
    protected final S_VisualTotalsDef visualTotals;
    @Nullable
    protected final List<S_RequestSubCubeRef> subCubes;

    protected M_ClusterTupleAggregator(GFContext context, GFFactsEvalTuple tuple) {
        this.sContext = context.getStatementExecutionContext();
        this.sessionContextRef = sContext.getSessionContext().getClusterContextRef();
        this.mdxStatementContextRef = sContext.getClusterContextRef();
        S_MdxRequestContextRef dynamicContextRef = sContext.getDynamicClusterContextRef();
        // A dynamic ref that is not yet created falls back to the static one, so the captured
        // request ref is either a created dynamic context or the static one.
        this.mdxRequestContextRef = dynamicContextRef.isCreated() ? dynamicContextRef : sContext.getStaticClusterContextRef();

        this.tuple = tuple;
        this.measure = tuple.getMeasure();
        OlapTupleDimensionality overwritten = tuple.getOverwrittenHierarchies();
        // Null when the tuple overwrites no hierarchy; otherwise it is converted once, at
        // construction.
        this.overwrittenHierarchies = overwritten != null ? new S_TupleDimensionalityDef(overwritten) : null;
        this.visualTotals = tuple.getVisualTotals();
        this.subCubes = tuple.getSubCubes();
    }

    /**
     * Aggregates the tuple through the measure group of its measure.
     */
    public static OlapScalarEntity aggregateTuple(GFContext context, GFFactsEvalTuple evalTuple) {
        // The concrete aggregator class is chosen by the fact manager of the measure's group, not
        // by this class.
        IOlapFactMeasureGroupManagerForEval factsManager = evalTuple.getMeasure().getFactManager();
        M_ClusterTupleAggregator aggregator = factsManager.createClusterTupleAggregator(context, evalTuple);
        // onFinally runs whether aggregation returns or throws; if the creation itself throws,
        // there is no aggregator to release.
        try {
            return aggregator.aggregateTuple(context);
        } finally {
            aggregator.onFinally();
        }
    }

    /**
     * The set evaluator releases its seed aggregator in its onFinally.
     */
    public static GFSetEvaluator createSetEvaluator(GFContext context, GFLambdaTupleEvaluator evaluator, OlapTuple lambdaTuple,
                                                    GFFactsEvalTuple tuple, OlapBitSet tupleD) {
        IOlapFactMeasureGroupManagerForEval factsManager = tuple.getMeasure().getFactManager();
        M_ClusterSetTupleAggregator seed = factsManager.createClusterSetTupleAggregator(context, lambdaTuple, tuple, tupleD);
        // Unlike aggregateTuple, this method does not release the seed, because the evaluator
        // keeps it.
        return new GFFastSetEvaluator(context, factsManager, seed);
    }

    /**
     * Called once per aggregator by the static aggregateTuple, which then calls onFinally.
     */
    public abstract OlapScalarEntity aggregateTuple(GFContext context);

    /**
     * Releases what the aggregator holds; nothing by default.
     */
    public void onFinally() {
    }

    public OlapMeasureMember getMeasure() {
        return measure;
    }

    public GFFactsEvalTuple getTuple() {
        return tuple;
    }

    public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
        return mdxStatementContextRef;
    }

    public S_MdxRequestContextRef getMdxRequestContextRef() {
        return mdxRequestContextRef;
    }

    @Nullable
    public S_TupleDimensionalityDef getOverwrittenHierarchies() {
        return overwrittenHierarchies;
    }

    @Nullable
    public S_VisualTotalsDef getVisualTotals() {
        return visualTotals;
    }

    @Nullable
    public List<S_RequestSubCubeRef> getSubCubes() {
        return subCubes;
    }

    /**
     * Lets the statement context record the aggregation of this tuple for this measure.
     */
    protected void onTupleAggregate(GFFactsEvalTuple tuple, OlapMeasureMember measure) {
        sContext.onTupleAggregate(tuple, measure);
    }

    /**
     * Reports the iterated members together with the seed tuple captured at construction.
     */
    protected void onTupleAggregateSet(IOlapMembers iTuple, OlapMeasureMember measure) {
        sContext.onTupleAggregateSet(iTuple, tuple, measure);
    }
}
