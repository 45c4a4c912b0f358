/*
 * Base for unary operators: execute sends an MDX null operand to executeForNull and any other
 * operand to executeForEntity, so executeForEntity never receives a null operand. Each subclass
 * also states how its result's non-empty behavior follows from the operand's graph node.
 */
package rallemex.iccube.olap.eval.operator.unary;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public abstract class OlapUnaryOperator extends OlapOperator {

    public OlapUnaryOperator(OlapOperatorName name) {
        super(name);
    }

    public abstract S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode operand) throws OlapNonEmptyBehaviorException;

    /**
     * Final so that every subclass keeps this null check. An operator can give a result for null
     * that differs from its result for a value, as NOT and unary minus do.
     */
    public final OlapEntity execute(GFContext context, GFTupleEvaluator evaluator, OlapEntity operand) {
        if (operand.isMdxNull()) {
            return executeForNull();
        }
        return executeForEntity(context, evaluator, operand);
    }

    protected abstract OlapEntity executeForEntity(GFContext context, GFTupleEvaluator evaluator, OlapEntity operand);

    protected abstract OlapEntity executeForNull();

}
