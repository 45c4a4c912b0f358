/*
 * Runs the formula of a calculated member to produce one scalar cell value. There are two static
 * evaluate entry points, one for an evaluation tuple and one for a mini-tuple frame. Each checks
 * for a member, prepares the context, then fetches or builds the member's formula node from the
 * context. When an instruction-execution listener is set, that formula node is wrapped in an
 * instance of this class, whose instance evaluate runs the same formula, so the listener sees the
 * calculated member as its own node. Only the evaluation-tuple path pushes the completed tuple as
 * a frame and drives a fresh mini-tuple evaluator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCalcMemberEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFMiniTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFCalcMemberEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFCalcMemberEvalNode extends GFNode {
    /**
     * The member whose formula this wrapper runs, exposed through getCalcMember.
     */
    private final OlapCalculatedMember calcMember;
    /**
     * The wrapped formula; location, drillthrough MDX, non-empty behavior and dimensionality are
     * all taken from it rather than from the member.
     */
    private final GFNode               formulaNode;

    private GFCalcMemberEvalNode(
            boolean markedForValueEvaluation,
            OlapCalculatedMember calcMember,
            GFNode formulaNode) {
        super(markedForValueEvaluation);

        this.calcMember = calcMember;
        this.formulaNode = formulaNode;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return formulaNode.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return formulaNode.getMdxForDrillthrough();
    }

    public OlapCalculatedMember getCalcMember() {
        return calcMember;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context)
            throws OlapNonEmptyBehaviorException {
        return formulaNode.nonEmptyBehavior(context);
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return formulaNode.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);

        formulaNode.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The wrapper adds no logic of its own: it runs the formula node with the same
        // type-mismatch handling as the static paths, using the evaluator it was given.
        OlapScalarEntity res = execute(context, evaluator, calcMember, formulaNode);

        return res;
    }

    public static OlapScalarEntity evaluate(GFContext context, GFTupleEvaluator evaluator, GFCalcMemberEvalTuple evalTuple) {
        // Of the calculated members in the tuple, the one with the highest priority is the one
        // whose formula gets evaluated.
        OlapCalculatedMember calcMember = evalTuple.getHighestPriorityMember();

        //@formatter:off
        if (calcMember == null)
            throw new RuntimeException("internal error: inconsistent tuple evaluation (invalid eval-tuple : missing calc. member)");
        //@formatter:on

        setupContext(context, evalTuple.isFromAxis(), calcMember);

        // The context is viewed as a calc-member evaluation context only after the member has been
        // set as cell measure or property-value member.
        GFCalcMemberEvalContext cContext = context.asCalcMemberEvalContext();

        GFNode formulaNode = createFormulaNode(cContext, calcMember);

        OlapScalarEntity res = doEvaluate(cContext, evaluator, evalTuple, calcMember, formulaNode);

        return res;
    }

    private static OlapScalarEntity doEvaluate(
            GFContext context,
            GFTupleEvaluator evaluator,
            GFCalcMemberEvalTuple evalTuple,
            OlapCalculatedMember calcMember,
            GFNode node) {
        // Both the origins and the tuple are completed against the context before the frame is
        // pushed, so the frame holds the full tuple.
        List<OlapMemberOrigin> tupleOrigins = evalTuple.completeTupleOrigins_(context);
        OlapTuple tuple = evalTuple.completeTuple_(context);

        // The returned frame reference must be handed back to popEvaluatedTuple after the run,
        // which keeps each push paired with its own pop.
        GFTupleEvaluationFrame ref = context.pushEvaluatedTuple(tupleOrigins, tuple, calcMember);

        // A new mini-tuple evaluator is layered over the caller's evaluator, and its start and
        // completion notifications bracket the formula run.
        GFMiniTupleEvaluator evaluatorX = new GFMiniTupleEvaluator(null, evaluator);
        evaluatorX.onRootCalcMemberEvalStarted(context);

        OlapScalarEntity res = execute(context, evaluatorX, calcMember, node);

        evaluatorX.onRootCalcMemberEvalCompleted(context);
        // Completion is signalled before the frame is popped, the reverse of the order in which
        // they were set up.
        context.popEvaluatedTuple(ref);

        return res;
    }

    public static OlapScalarEntity evaluate(GFContext context, GFMiniTupleEvaluator evaluator, GFMiniTupleEvaluationFrame miniTupleF) {
        // This path always sets the context up as non-axis (fromAxis false). Unlike the
        // evaluation-tuple path, it pushes no frame and creates no new evaluator.
        OlapCalculatedMember calcMember = miniTupleF.calcMember();

        //@formatter:off
        if (calcMember == null) {
            throw new RuntimeException("internal error: inconsistent tuple evaluation (invalid mini-tuple : missing calc. member)");
        }
        //@formatter:on

        setupContext(context, false, calcMember);

        GFCalcMemberEvalContext cContext = context.asCalcMemberEvalContext();

        GFNode formulaNode = createFormulaNode(cContext, calcMember);

        OlapScalarEntity res = doEvaluate(cContext, evaluator, calcMember, formulaNode);

        return res;
    }

    ////////// Execution //////////
    private static OlapScalarEntity doEvaluate(GFContext context, GFMiniTupleEvaluator evaluator, OlapCalculatedMember calcMember, GFNode node) {
        OlapScalarEntity res = execute(context, evaluator, calcMember, node);

        return res;
    }

    //** node (computation) 
    private static GFNode createFormulaNode(GFCalcMemberEvalContext context, OlapCalculatedMember calcMember) {
        // The context hands back the member's formula node, creating it when it has none yet.
        GFNode formulaNode = context.getOrCreateCalcMemberFormulaNode(calcMember);

        GFNode calcNode;

        // Without a listener the bare formula node is returned, so no wrapper node is allocated
        // per evaluation.
        if (context.getInstrExecListener() != null) {
            calcNode = new GFCalcMemberEvalNode(true, calcMember, formulaNode);
        }
        else {
            calcNode = formulaNode;
        }

        return calcNode;
    }

    private static OlapScalarEntity execute(GFContext context, GFTupleEvaluator evaluator, OlapCalculatedMember calcMember, GFNode node) {
        // The lambda is the handler executeToScalar receives for the value it is given. It always
        // throws a CALC_MEMBER_TYPE_MISMATCH error naming the member's unique name and the value's
        // friendly type name.
        OlapScalarEntity res = node.executeToScalar(context, evaluator, (ctxt, value) -> {
            //@formatter:off
                throw new OlapEvaluationException(
                    context,
                    OlapErrorCode.CALC_MEMBER_TYPE_MISMATCH,
                    calcMember.getUniqueName(context.getNameContext()),
                    value.getFriendlyTypeName()
            );
            //@formatter:on
        });

        return res;
    }

    private static void setupContext(GFContext context, boolean fromAxis, OlapCalculatedMember calcMember) {
        // Called from an axis, the member becomes the cell's measure; otherwise it is set as the
        // calculated member for a cell property value.
        if (fromAxis) {
            context.setCellMeasure(calcMember);

        }
        else {
            context.setCellPropertyValueForCalcMember(calcMember);
        }
    }

    @Override
    public String toStringForDebugger() {
        return "Calc. Member";
    }
}
