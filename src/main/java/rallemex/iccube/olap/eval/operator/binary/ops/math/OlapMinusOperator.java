/*
 * Implements binary minus for scalars and sets. Pairs of scalars use OlapScalarOperators.minus,
 * two tuple sets are combined with except, and the non-empty rule comes from
 * S_NonEmptyBehaviorOperator.minus. For null operands, executeForNull either delegates to
 * OlapUnaryMinusOperator or returns the left operand through removeDuplicate.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.math;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryMathOperator;
import rallemex.iccube.olap.eval.operator.common.OlapBinaryOperatorSyntaxErrorEvaluationException;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.operator.unary.ops.OlapUnaryMinusOperator;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapMinusOperator extends OlapBinaryMathOperator {
    public static final OlapMinusOperator INSTANCE = new OlapMinusOperator();

    private OlapMinusOperator() {
        super(OlapOperatorName.MINUS);
    }

    /**
     * Returns false because set minus set yields a set through executeForSet, so callers cannot
     * assume a scalar result.
     */
    @Override
    public boolean isAlwaysScalar() {
        return false;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode leftNode, GFNode rightNode) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.minus(context, leftNode, rightNode);
    }

    @Override
    public OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        return OlapScalarOperators.minus(leftScalar, rightScalar);
    }

    /**
     * This is set difference, so {A, B, C} - {B} keeps the tuples of xleft that are not in xright.
     * The two flags are passed to except as given.
     */
    @Override
    protected OlapEntity executeForSet(GFContext context, OlapEntity left, OlapEntity right, OlapTupleSet<? extends OlapTuple> xleft, OlapTupleSet<? extends OlapTuple> xright) {
        return xleft.except(context, true, xright, false);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        if (left.isMdxNull()) {
            // NULL - x is evaluated as the unary minus of x
            try {
                // NULL - NULL yields empty. A tuple-set right operand yields the null entity
                // instead of a negated set. Only scalar-like operands reach
                // OlapUnaryMinusOperator, so NULL - 5 becomes the unary minus of 5.
                if (right.isMdxNull()) return asEmpty();

                if (right instanceof OlapTupleSet) return OlapNullEntity.INSTANCE;

                return OlapUnaryMinusOperator.INSTANCE.execute(context, tupleEvaluator, right);
            } catch (OlapBinaryOperatorSyntaxErrorEvaluationException ex) {
                // A syntax error from unary minus is re-reported through onOperatorSyntaxError
                // with both binary operands, not just the right one.
                return onOperatorSyntaxError(context, left, right);
            }
        }
        // Left is not null here, so x - NULL drops the null side and returns x through
        // removeDuplicate.
        return removeDuplicate(left);
    }

}
