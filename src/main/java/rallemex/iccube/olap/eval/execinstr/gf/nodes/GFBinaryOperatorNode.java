/*
 * Evaluates a binary MDX operator: both child nodes run, left then right, and the operator
 * computes the value from their two results. Location and drillthrough MDX come from the
 * instruction, while non-empty behavior and scalar-ness come from the operator. The AND and OR
 * nodes extend this class and replace its evaluation with short-circuit logic.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFBinaryOperatorNode extends GFNode {
    protected final OlapInstr          instr;
    protected final OlapBinaryOperator operator;
    protected final GFNode             left;
    protected final GFNode             right;

    public GFBinaryOperatorNode(
            boolean markedForValueEvaluation,
            OlapInstr instr,
            OlapBinaryOperator operator,
            GFNode left,
            GFNode right) {
        super(markedForValueEvaluation);

        this.instr = instr;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public OlapBinaryOperator getOperator() {
        return operator;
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
        // The operator derives non-empty behavior from the two operand nodes themselves, without
        // evaluating them.
        return operator.nonEmptyBehavior(context, left, right);
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        // An operator that always yields a scalar reports the dimensionality of a null entity; any
        // other operator reports null, meaning no fixed dimensionality is known.
        return operator.isAlwaysScalar() ? OlapTupleDimensionalityFactory.createForNullEntity() : null;
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // Traversal visits this node first, then the whole left subtree, then the whole right
        // subtree.
        super.forEachNode(consumer);

        left.forEachNode(consumer);
        right.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Both operands are always executed, whatever the left value is; subclasses that need
        // short-circuiting override this method.
        OlapEntity leftV = left.execute(context, evaluator);
        OlapEntity rightV = right.execute(context, evaluator);

        OlapEntity res = operator.execute(context, evaluator, leftV, rightV);

        return res;
    }

    @Override
    public String toStringForDebugger() {
        // The debugger label is the operator's MDX name.
        return operator.getName().mdx();
    }
}
