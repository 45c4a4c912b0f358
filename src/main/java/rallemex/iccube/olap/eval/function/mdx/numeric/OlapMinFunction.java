/*
 * Returns the smallest scalar produced over a set. Values are compared with the schema's localized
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

public class OlapMinFunction extends OlapBaseGenericStatisticalFunction {
    public static final String NAME = "Min";

    public OlapMinFunction() {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
        return new OlapSetCalculatorOneGenExpression() {
            // A null field means no value has been seen yet; isResultEmpty relies on this.
            OlapScalarEntity minValue = null;

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
                if (minValue == null) {
                    minValue = value;
                } else {
                    int comp = OlapScalarOperators.compare(context.getSchema().getLocalizedStringComparator(), value, minValue);

                    // compare(value, minValue) < 0 means the new value is smaller. Ties keep the
                    // value seen first: for 2, 2, 5 the first 2 is kept.
                    if (comp < 0) {
                        minValue = value;
                    }
                }
            }

            @Override
            public boolean isResultEmpty() {
                return minValue == null;
            }

            @Override
            public OlapScalarEntity calculate() {
                return minValue;
            }
        };
    }
}
