/*
 * Implements DistinctCount over one argument. The calculator records each tuple of the set that
 * reaches addValue, and calculate returns how many distinct tuples were recorded, as a number.
 * Tuples that only ever reach addNull are not counted.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.collection.OlapDistinctTupleSet;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;

public class OlapDistinctCountFunction extends OlapBaseGenericStatisticalFunction {

	public static final String NAME = "DistinctCount";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

	public OlapDistinctCountFunction() {
		super(NAME, ARGS);
	}

	@Override
	protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet inputSet) {
		return new OlapSetCalculatorOneGenExpression() {

			// Keeps each tuple once, so its size is the result; a tuple seen with several values
			// still counts as one.
			final OlapDistinctTupleSet<OlapTuple> xtuples = new OlapDistinctTupleSet<>();

			@Override
			public boolean isResultEmpty() {
				// The result is never empty: if no value was added, calculate returns the number 0
				// rather than an empty cell.
				return false;
			}

			@Override
			public OlapEntity calculate() {
				return new OlapNumericEntity(xtuples.size(), true);
			}

			@Override
			public int stopIterationOrdinal() {
				return -1;
			}

			// Null values are ignored, so a tuple adds to the count only if it also reaches
			// addValue.
			@Override
			public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
			}

			@Override
			public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
				// The contains check keeps duplicates out; for example, tuples a, b, a give a
				// count of 2.
				if (!xtuples.contains(setTuple)) {
					xtuples.add(setTuple);
				}
			}
		};
	}

}
