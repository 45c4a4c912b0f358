/*
 * Implements the power operator over scalars through OlapScalarOperators.power. Unlike the other
 * math operators here, a null on either side yields OlapNullEntity rather than empty. If
 * executeForNull receives two non-null operands, it falls back to the normal entity path.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.math;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryMathOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapPowerOperator extends OlapBinaryMathOperator {
    public static final OlapPowerOperator INSTANCE = new OlapPowerOperator();

    private OlapPowerOperator() {
        super(OlapOperatorName.POWER);
    }

    /**
     * Reuses the multiply non-empty rule rather than a power-specific one, so a power node is
     * treated like a product when non-emptiness is decided.
     */
    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode leftNode, GFNode rightNode) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.multiply(context, leftNode, rightNode);
    }

    @Override
    public OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        return OlapScalarOperators.power(leftScalar, rightScalar);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        if (left.isMdxNull() || right.isMdxNull()) return OlapNullEntity.INSTANCE;
        // Reached only when neither operand is null; for example, 2 ^ 3 is computed through
        // executeForEntity as usual.
        return executeForEntity(context, tupleEvaluator, left, right);
    }
}
