/*
 * Applies a unary MDX operator to the result of one child node. Evaluation first runs the operand
 * through its own execute, then passes that value, with the context and tuple evaluator, to the
 * operator, so the operand is always computed before the operator sees it. The operator decides
 * non-empty behavior given the operand node, while dimensionality is taken unchanged from the
 * operand.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperator;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFUnaryOperatorNode extends GFNode {

    private final OlapInstr instr;
    private final OlapUnaryOperator operator;
    private final GFNode operand;

    public GFUnaryOperatorNode(boolean markedForValueEvaluation, OlapInstr instr, OlapUnaryOperator operator, GFNode operand) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        // The operator receives the operand node itself, not a computed value, so it can derive
        // non-empty behavior from the operand; any OlapNonEmptyBehaviorException it throws
        // propagates to the caller.
        return operator.nonEmptyBehavior(context, operand);
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return operand.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // Visits this node through the base class before descending into the operand, so traversal
        // is parent-first.
        super.forEachNode(consumer);
        operand.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        OlapEntity value = operand.execute(context, evaluator);
        OlapEntity res = operator.execute(context, evaluator, value);
        return res;
    }

    @Override
    public String toStringForDebugger() {
        // The debugger label is the operator's MDX name only; the operand is not included.
        return operator.getName().mdx();
    }
}
