/*
 * Evaluates facts values for lambda tuples by wrapping another tuple evaluator and combining each
 * lambda tuple with the iterated tuple that the base class's evaluate stores in the iTuple field.
 * There are two paths. When SET_CALC mode is on and the size estimate allows it, one set evaluator
 * per distinct lambda tuple is built on first use, cached in a map, and asked for the value at the
 * current iTuple. Otherwise the lambda tuple is completed with iTuple through the context and
 * computed directly. Lookups delegated to the wrapped evaluator first complete the mini tuple with
 * the wrapped evaluator's own mini tuple, and onFinally releases every cached set evaluator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.configuration.component.properties.OlapLambdaProcessingMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.executors.lambda.GFSetEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * General lambda tuple evaluator.
 * When enabled, a set evaluator is built per lambda tuple and evaluated for the iterated tuple (aka "iTuple").
 */
public class GFGeneralLambdaTupleEvaluator extends GFLambdaTupleEvaluator {

    /** - Test only - set to override set minimal size for set calculator usage. */
    public static int TEST_SET_MIN_SIZE = -1;

    /** Mini tuple if any. */
    @Nullable
    private final OlapTuple miniTupleI;

    /** per lambda tuple set evaluators. */
    @Nullable
    private final Map<OlapTuple, GFSetEvaluator> evaluators;

    /** iTuple origins. */
    private List<OlapMemberOrigin> iTupleOrigins;

    /**
     * Constructor.
     * @param properties olap configuration properties
     * @param other tuple evaluator to wrap
     * @param lambdaNode lambda node to evaluate
     * @param fastEstimatedSize the fast estimated size
     */
    public GFGeneralLambdaTupleEvaluator(OlapProperties properties, GFTupleEvaluator other, GFApplyLambdaNode lambdaNode, double fastEstimatedSize) {
        super(other, lambdaNode);

        // initialize mini tuple of the wrapped evaluator if any
        if (other instanceof GFMiniTupleEvaluator) {
            // Captured once at construction and used later by miniCompleteIntoParent to fill in
            // hierarchies that incoming mini tuples lack.
            this.miniTupleI = ((GFMiniTupleEvaluator)other).peekMiniTuple();
        }
        else {
            this.miniTupleI = null;
        }

        // initialize set evaluators if any
        OlapLambdaProcessingMode mode = properties.getMdxEvalLambdaProcessingMode();
        // With a null map, doGetFactsValue always takes the path without set evaluators.
        if (!mode.has(OlapLambdaProcessingMode.SET_CALC)) {
            this.evaluators = null;
        }
        else {
            int minSize = properties.getMdxEvalSetCalculatorMinSize();
            // -1 means no test override, so the configured minimum applies.
            if (TEST_SET_MIN_SIZE != -1) {
                minSize = TEST_SET_MIN_SIZE;
            }
            // An estimate of -1 counts as unknown and keeps set evaluators enabled. For example,
            // with minSize 1000, an estimate of 500 disables them, while 1000 or -1 creates the
            // map.
            if (fastEstimatedSize != -1 && !(fastEstimatedSize >= minSize)) {
                this.evaluators = null;
            }
            else {
                this.evaluators = new HashMap<>();
            }
        }
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        // Evaluation depends on the single mutable iTuple field and an unsynchronized HashMap
        // shared across calls on this instance.
        return false;
    }

    @Override
    @Nullable
    public GFTupleEvaluationFrame pushEvaluatedTuple(GFContext context, OlapTuple iTuple) {
        // The origins list is reused across iterations and rebuilt only when the member count
        // changes. A 3-member iTuple yields [I_TUPLE, I_TUPLE, I_TUPLE], and the next 3-member
        // iTuple reuses that list.
        if (iTupleOrigins == null || iTupleOrigins.size() != iTuple.getMemberCount()) {
            int mCount = iTuple.getMemberCount();
            iTupleOrigins = new ArrayList<>(mCount);
            for(int ii=0; ii<mCount; ii++) {
                iTupleOrigins.add(OlapMemberOrigin.I_TUPLE);
            }
        }
        return context.pushEvaluatedTuple(iTupleOrigins, iTuple);
    }

    @Override
    public OlapScalarEntity getValue(GFContext context, OlapTuple lambdaTuple, boolean noEmptyEvaluation) {
        // Values from this evaluator are reached only through getFactsValue, so any call to
        // getValue is treated as an internal error.
        throw new RuntimeException("internal error: inconsistent lambda evaluation (#getValue) ["+lambdaNode.getFunctionName()+"] "+lambdaTuple);
    }

    @Override
    public OlapScalarEntity getFactsValue(
        GFContext context, OlapTuple miniTuple, boolean noEmptyEvaluation
    ) {
        OlapScalarEntity res = doGetFactsValue(context, miniTuple, noEmptyEvaluation);
        return res;
    }

    @Override
    protected OlapScalarEntity getFactsValueFromParent(GFContext context, OlapTuple miniTuple, boolean noEmptyEvaluation) {
        // The wrapped evaluator receives the mini tuple completed with its own mini tuple members,
        // not the raw one.
        OlapTuple miniTuple_ = miniCompleteIntoParent(context, miniTuple);

        OlapScalarEntity res = other.getFactsValue(context, miniTuple_, noEmptyEvaluation);

        return res;
    }

    @Override
    protected OlapScalarEntity getCalcValueFromParent(GFContext context, OlapTuple miniTuple, Supplier<OlapScalarEntity> supplier) {
        OlapTuple miniTuple_ = miniCompleteIntoParent(context, miniTuple);

        OlapScalarEntity res = other.getCalcValue(context, miniTuple_, supplier);

        return res;
    }

    /**
     * Returns the input unchanged when there is no wrapped mini tuple or when isIn reports its
     * dimensionality within the given one's. Otherwise the given members come first, followed by
     * each non-calculated wrapped member whose hierarchy is absent from the given tuple. For
     * example, given (Year 2020) and a wrapped (Country FR, Year 2019, calculated X), the result
     * is (Year 2020, Country FR).
     */
    private OlapTuple miniCompleteIntoParent(GFContext context, OlapTuple miniTuple) {
        if (this.miniTupleI == null) {
            return miniTuple;
        }

        OlapTupleDimensionality miniTupleID = this.miniTupleI.getTupleDimensionality();
        OlapTupleDimensionality miniTupleD = miniTuple.getTupleDimensionality();

        if (miniTupleID.isIn(miniTupleD)) {
            return miniTuple;
        }

        List<OlapMember> members = new ArrayList<>();
        int miniTupleS = miniTuple.getMemberCount();
        for(int ii=0; ii<miniTupleS; ii++) {
            OlapMember member = miniTuple.getMember(ii);
            members.add(member);
        }

        int miniTupleIS = this.miniTupleI.getMemberCount();
        for(int ii=0; ii<miniTupleIS; ii++) {
            OlapMember memberI = this.miniTupleI.getMember(ii);
            if (!memberI.isCalculated()) {
                OlapHierarchy hierarchyI = memberI.getHierarchy();
                if (!miniTupleD.isIn(hierarchyI)) {
                    members.add(memberI);
                }
            }
        }

        // A new tuple is built through the context's dimensionality cache. It is never the input
        // instance.
        OlapTuple miniTuple_ = OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), null, members);

        return miniTuple_;
    }

    protected OlapScalarEntity doGetFactsValue(GFContext context, OlapTuple lambdaTuple, boolean noEmptyEvaluation) {
        // The path is fixed at construction, because evaluators is final.
        if (evaluators != null) {
            OlapScalarEntity res = doGetFactsValueWithSetEvaluators(context, lambdaTuple, noEmptyEvaluation);
            return res;
        }
        else {
            OlapScalarEntity res = doGetFactsValueWithoutSetEvaluators(context, lambdaTuple, noEmptyEvaluation);
            return res;
        }
    }

    /**
     * A set evaluator is created only the first time a lambda tuple is seen, using the iTuple
     * current at that moment. Later calls with an equal lambda tuple reuse it and pass only the
     * new iTuple. iTuple must therefore be set before this runs.
     */
    protected OlapScalarEntity doGetFactsValueWithSetEvaluators(GFContext context, OlapTuple lambdaTuple, boolean noEmptyEvaluation) {
        // -------------------------------------------------------------------------------
        // handle set evaluator
        // -------------------------------------------------------------------------------

        GFSetEvaluator evaluator = evaluators.computeIfAbsent(lambdaTuple, key -> {
            // build set evaluator
            GFSetEvaluator evaluator_ = context.createSetEvaluator(this, lambdaTuple, iTuple, noEmptyEvaluation);
            return evaluator_;
        });

        OlapScalarEntity res = evaluator.getValue(iTuple);

        return res;
    }

    /**
     * No caching happens here: every call builds a completed tuple from the lambda tuple and the
     * current iTuple, then computes its facts value.
     */
    protected OlapScalarEntity doGetFactsValueWithoutSetEvaluators(GFContext context, OlapTuple lambdaTuple, boolean noEmptyEvaluation) {
        // -------------------------------------------------------------------------------
        // handle without set evaluators
        // -------------------------------------------------------------------------------

        // complete lambda tuple with iterated tuple
        OlapTuple tuple = context.completeLambdaTupleWithIteratedTuple(lambdaTuple, iTuple);

        // compute
        OlapScalarEntity res = computeFactsTuple(context, tuple, noEmptyEvaluation);

        return res;
    }

    @Override
    public void onFinally(GFContext context) {
        // The map is null when set evaluators are disabled. Otherwise each cached evaluator is
        // finalized before the base class cleanup runs.
        if (evaluators != null) {
            for(GFSetEvaluator evaluator : evaluators.values()) {
                evaluator.onFinally();
            }
        }

        super.onFinally(context);
    }
}
