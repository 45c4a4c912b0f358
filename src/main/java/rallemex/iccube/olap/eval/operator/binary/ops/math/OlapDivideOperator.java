/*
 * Implements MDX division. Pairs of scalars go to OlapScalarOperators.divide, and the non-empty
 * rule comes from S_NonEmptyBehaviorOperator.divide. Null operands are handled here before any
 * scalar math: a null dividend yields empty, and otherwise the divisor is rewritten as a zero
 * double and sent back through the regular entity path.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.math;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryMathOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapDivideOperator extends OlapBinaryMathOperator {
    public static final OlapDivideOperator INSTANCE = new OlapDivideOperator();

    private OlapDivideOperator() {
        super(OlapOperatorName.DIVIDE);
    }

    /**
     * Builds the non-empty behavior of a division node from both operand nodes using the
     * schema-side divide rule. This may throw OlapNonEmptyBehaviorException.
     */
    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode leftNode, GFNode rightNode) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.divide(context, leftNode, rightNode);
    }

    @Override
    public OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        return OlapScalarOperators.divide(leftScalar, rightScalar);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        // A null left is checked first, so NULL / 0 and NULL / NULL both give empty. Otherwise
        // right is replaced without being tested, so 10 / NULL is evaluated as 10 / 0.0.
        if (left.isMdxNull()) return asEmpty();
        // a null divisor is treated as zero
        return executeForEntity(context, tupleEvaluator, left, OlapNumericEntity.ZERO_AS_DOUBLE);
    }
}
