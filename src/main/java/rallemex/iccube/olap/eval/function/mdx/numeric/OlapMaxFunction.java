/*
 * Returns the largest scalar produced over a set. Values are compared with the schema's localized
 * string comparator, so non-numeric scalars can be ranked too. Null entries are ignored, and the
 * result is empty when no value was ever added.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public class OlapMaxFunction extends OlapBaseGenericStatisticalFunction {
    public static final String NAME = "Max";

    public OlapMaxFunction() {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
        return new OlapSetCalculatorOneGenExpression() {
            // A null field means no value has been seen yet; isResultEmpty relies on this.
            OlapScalarEntity maxValue = null;

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
                if (maxValue == null) {
                    maxValue = value;
                } else {
                    int comp = OlapScalarOperators.compare(context.getSchema().getLocalizedStringComparator(), maxValue, value);

                    // compare(maxValue, value) < 0 means the new value is larger. Ties keep the
                    // value seen first: for 5, 5, 2 the first 5 is kept.
                    if (comp < 0) {
                        maxValue = value;
                    }
                }
            }

            @Override
            public boolean isResultEmpty() {
                return maxValue == null;
            }

            @Override
            public OlapScalarEntity calculate() {
                return maxValue;
            }
        };
    }
}
