/*
 * Implements IS as an identity comparison. Two non-scalar entities are compared with equals, any
 * other pairing of non-null entities goes to onOperatorSyntaxError, and null operands are resolved
 * in a separate hook.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.is;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

public class OlapIsOperator extends OlapBinaryOperator {
    public static final OlapIsOperator INSTANCE = new OlapIsOperator();

    private OlapIsOperator() {
        super(OlapOperatorName.IS);
    }

    @Override
    protected OlapEntity executeForEntity(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        // A scalar on either side makes IS a syntax error rather than a false result.
        if (left instanceof OlapNonScalarEntity && right instanceof OlapNonScalarEntity) {
            return asBoolean(left.equals(right));
        }
        return onOperatorSyntaxError(context, left, right);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        // NULL IS NULL is true. With a non-null left, the next line returns left.isMdxNull(),
        // which is false here, so x IS NULL gives false.
        if (left.isMdxNull()) return asBoolean(right.isMdxNull());
        return asBoolean(left.isMdxNull());
    }
}
