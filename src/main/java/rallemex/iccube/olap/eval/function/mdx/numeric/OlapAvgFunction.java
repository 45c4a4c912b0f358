/*
 * Implements Avg on the shared statistical base class. It supplies a sum calculator whose final
 * step divides the accumulated sum by the calculator's count.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorSumGenExpression;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

/**
 * Returns the average value of a numeric expression evaluated over a set.
 */
public class OlapAvgFunction extends OlapBaseGenericStatisticalFunction {

    /** The NAME. */
    public static final String NAME = "Avg";

    /**
     * Instantiates a new olap avg function.
     */
    public OlapAvgFunction() {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
        return new OlapSetCalculatorSumGenExpression() {
            @Override
            public OlapScalarEntity calculate() {
                // The count is wrapped as a double numeric entity so the division goes through the
                // scalar operators; for example, a sum of 10 with a count of 4 gives 2.5.
                OlapNumericEntity countEntity = new OlapNumericEntity((double) count);
                return OlapScalarOperators.divide(sumValue, countEntity);
            }
        };
    }
}
