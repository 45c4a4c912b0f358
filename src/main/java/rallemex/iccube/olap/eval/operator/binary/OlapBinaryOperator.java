/*
 * Root of binary operators. execute sends the operands to executeForNull when either is MDX null
 * and to executeForEntity otherwise, so subclasses handle null in one place. By default the
 * operator reports itself as scalar and gives a constant non-empty behavior whatever its operands.
 */
package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public abstract class OlapBinaryOperator extends OlapOperator {
    protected OlapBinaryOperator(OlapOperatorName name) {
        super(name);
    }

    /**
     * Both scalar flags default to true; subclasses can override them.
     */
    public boolean isPossiblyScalar() {
        return true;
    }

    public boolean isAlwaysScalar() {
        return true;
    }

    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        // The operand nodes are ignored here; an override can compute a behavior from them.
        return S_NonEmptyBehavior.one();
    }

    public OlapEntity execute(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // The null check comes first, so executeForEntity receives only non-null operands.
        if (left.isMdxNull() || right.isMdxNull()) {
            return executeForNull(context, evaluator, left, right);
        }
        return executeForEntity(context, evaluator, left, right);
    }

    protected abstract OlapEntity executeForEntity(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right);

    public abstract OlapEntity executeForNull(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right);
}
