/*
 * Provides the shared condition test for conditional nodes. A node's result becomes a boolean
 * here: MDX null counts as false, a scalar is judged by the scalar operators' truth rule, and
 * anything else is reported as a boolean type mismatch.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public abstract class GFConditionalNode extends GFNode {

    protected GFConditionalNode(boolean markedForValueEvaluation) {
        super(markedForValueEvaluation);
    }

    public boolean evalCondition(GFContext context, GFTupleEvaluator cache, GFNode node) {
        OlapEntity condition = node.execute(context, cache);
        // An empty condition is false rather than an error, so a missing cell takes the else
        // branch.
        if (condition.isMdxNull()) {
            return false;
        }
        try {
            if (condition.isToValueApplicable(context, cache)) {
                OlapScalarEntity value = condition.toValue(context, cache);
                return OlapScalarOperators.isTrue(value);
            }
        } catch (OlapScalarMissingOperatorException e) {
            // continue
        }
        return onExecutionError(context, OlapErrorCode.TYPE_MISMATCH, "boolean", condition.getFriendlyTypeName());
    }

}
