/*
 * Base for arithmetic operators. Scalar operands go to the subclass's scalar rule. When either
 * side is not scalar, both sides are converted to tuple sets, and a subclass can give the operator
 * a set form by overriding executeForSet.
 */
package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

public abstract class OlapBinaryMathOperator extends OlapBaseBinaryOperator {
    protected OlapBinaryMathOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        // Both operands must convert to sets; otherwise the result is the syntax error.
        if (left.isToSetApplicable(context.getPrepareContext()) && right.isToSetApplicable(context.getPrepareContext())) {
            OlapTupleSet<? extends OlapTuple> xleft = left.toSet(context.getPrepareContext());
            OlapTupleSet<? extends OlapTuple> xright = right.toSet(context.getPrepareContext());
            return executeForSet(context, left, right, xleft, xright);
        }
        return onOperatorSyntaxError(context, left, right);
    }

    protected OlapEntity executeForSet(GFContext context, OlapEntity left, OlapEntity right, OlapTupleSet<? extends OlapTuple> xleft, OlapTupleSet<? extends OlapTuple> xright) {
        // The default set rule is also the syntax error, so only subclasses that override it
        // accept sets.
        return onOperatorSyntaxError(context, left, right);
    }

    /**
     * Only tuple sets are deduplicated; any other entity is returned as is.
     */
    protected static OlapEntity removeDuplicate(OlapEntity entity) {
        if (entity instanceof OlapTupleSet set) {
            return set.distinct();
        }
        return entity;
    }
}
