/*
 * Negates the IS operator. The shared instance forwards every evaluation to
 * OlapIsOperator.INSTANCE and flips its boolean result, so IS NOT never runs entity or null logic
 * of its own.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.is;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

public class OlapIsNotOperator extends OlapBinaryOperator {
    public static final OlapIsNotOperator INSTANCE = new OlapIsNotOperator();

    private OlapIsNotOperator() {
        super(OlapOperatorName.IS_NOT);
    }

    @Override
    public OlapEntity execute(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        // The cast relies on IS yielding an OlapBooleanEntity. For two equal non-scalar operands
        // IS gives true, so this returns false.
        OlapBooleanEntity is = (OlapBooleanEntity) OlapIsOperator.INSTANCE.execute(context, tupleEvaluator, left, right);
        return OlapBooleanEntity.value(!is.value());
    }

    /**
     * Both hooks throw because execute is overridden and does not call them here. Reaching either
     * one means the execute override was bypassed.
     */
    @Override
    protected OlapEntity executeForEntity(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        throw new CdDoNotCallMeProgrammingException();
    }
}
