/*
 * Unary plus as a singleton operator that returns any non-null operand unchanged and turns an MDX
 * null operand into an empty entity.
 */
package rallemex.iccube.olap.eval.operator.unary.ops;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperator;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapUnaryPlusOperator extends OlapUnaryOperator {

    public static final OlapUnaryPlusOperator INSTANCE = new OlapUnaryPlusOperator();

    private OlapUnaryPlusOperator() {
        super(OlapOperatorName.UNARY_PLUS);
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode operand) throws OlapNonEmptyBehaviorException {
        // Shares the operand node's non-empty behavior, since the result is the operand itself.
        return operand.nonEmptyBehavior(context);
    }

    @Override
    protected OlapEntity executeForEntity(GFContext context, GFTupleEvaluator evaluator, OlapEntity operand) {
        // No value or set conversion is attempted, so unlike NOT and unary minus this operator
        // never takes the syntax error path, and a set operand stays a set.
        return operand;
    }

    @Override
    protected OlapEntity executeForNull() {
        return asEmpty();
    }

}
