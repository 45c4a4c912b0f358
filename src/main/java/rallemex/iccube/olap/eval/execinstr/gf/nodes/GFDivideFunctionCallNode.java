/*
 * Evaluates a DIVIDE call from a numerator, a denominator and an optional third argument that is
 * used when the denominator is null or zero. The constructor splits the argument nodes into those
 * three fields. Evaluation computes the denominator first, then takes one of two paths. In the
 * first it returns the alternate value, or asEmpty when there is none. In the second it evaluates
 * the numerator and passes both values to OlapScalarOperators.divide. A private helper turns each
 * node result into a scalar and reports a type mismatch when it cannot.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFDivideFunctionCallNode extends GFMathFunctionCallNode {

    protected final GFNode numerator;
    protected final GFNode denominator;
    @Nullable
    protected final GFNode alternateResult;

    public GFDivideFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args) {
        super(
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args);

        this.numerator = args[0];
        this.denominator = args[1];
        // Any argument count other than three leaves alternateResult null; fewer than two nodes
        // makes the indexing above throw.
        this.alternateResult = (args.length == 3) ? args[2] : null;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.divide(context, numerator, denominator, alternateResult);
    }

    @Override
    protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
        // The denominator is evaluated first, so when it is null or zero the numerator node is
        // never executed.
        OlapScalarEntity denominatorValue = toValue(context, cache, denominator, 1, true);
        if (denominatorValue.isMdxNull() || isZeroValue(denominatorValue)) {
            if (alternateResult == null) {
                return asEmpty();
            } else {
                // The alternate result is not forced to be numeric, so any scalar it yields is
                // returned as is.
                return toValue(context, cache, alternateResult, 2, false);
            }
        }

        // A null numerator comes back from toValue as asEmpty and is still handed to divide.
        OlapScalarEntity numeratorValue = toValue(context, cache, numerator, 0, true);
        OlapScalarEntity res = OlapScalarOperators.divide(numeratorValue, denominatorValue);
        return res;
    }

    /**
     * argNb is used only as the argument position in the mismatch message. With forceNumeric set,
     * a scalar that is not an OlapNumericEntity is rejected.
     */
    private OlapScalarEntity toValue(GFContext context, GFTupleEvaluator cache, GFNode instr, int argNb, boolean forceNumeric) {
        OlapEntity entity = instr.execute(context, cache);
        if (entity.isMdxNull()) {
            return asEmpty();
        } else if (entity.isToValueApplicable(context, cache)) {
            OlapScalarEntity scalar = entity.toValue(context, cache);
            if (!forceNumeric || (scalar instanceof OlapNumericEntity)) {
                return scalar;
            }
        }
        // Reached when the entity cannot become a value, or when a numeric value was required and
        // the scalar is not numeric. The error result is cast to a scalar.
        return (OlapScalarEntity) onFunctionArgTypeMismatchError(context.getPrepareContext(),
                String.valueOf(argNb), "scalar", entity.getFriendlyTypeName(),
                "in DIVIDE function"
        );
    }

    /**
     * A value counts as zero only when its Double native form equals 0. For example, 0 gives 0.0
     * and matches, and -0.0 also matches because == treats the two as equal. Any value whose
     * native form is not a Double counts as non-zero.
     */
    private static boolean isZeroValue(OlapScalarEntity<?> denominatorValue) {
        Object value = denominatorValue.asJavaNativeValue(Double.class);
        return (value instanceof Double) && (((Double) value) == 0D);
    }
}
