/*
 * Builds a dense matrix of doubles from cell values that arrive one by one in row-major order, and
 * returns only the numbers. init sizes the matrix from the row and column set sizes and then drops
 * the sets. addValue or addNull is then called once per cell, and calculate wraps the filled
 * matrix. The row and col cursors belong to each calculator instance.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.math.CdIMatrix;
import rallemex.common.math.CdMatrixFactory;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;

public class OlapMatrixFunction extends OlapBaseGenericMatrixFunction {
	public static final String NAME = "Matrix";

	public OlapMatrixFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapSetCalculatorExpression createCalculator() {
		return new OlapSetCalculatorExpression() {
			private GFFunctionArgs funArgs;
			int colSize;
			CdIMatrix values;
			int row = 0;
			int col = 0;

			@Override
			public void init(GFFunctionArgs funArgs,
			                 OlapListTupleSet<? extends OlapTuple> rowList, OlapListTupleSet<? extends OlapTuple> colList) {
				this.funArgs = funArgs;
				// Only the sizes of the two sets are used, so the resulting entity carries no
				// tuple labels.
				int rowSize = rowList.size();
				this.colSize = colList.size();
				this.values = CdMatrixFactory.create(rowSize, this.colSize);
			}

			@Override
			public void addValue(GFContext context, OlapScalarEntity value) {
				if (value instanceof OlapNumericEntity) {
					OlapNumericEntity numeric = (OlapNumericEntity) value;
					setValue(numeric.doubleValue());
				} else {
					// A value that is not numeric is reported as a type mismatch against argument
					// 3.
					this.funArgs.onFunctionArgTypeMismatchError(context, 3, "numeric", value.getFriendlyTypeName());
				}
			}

			@Override
			public void addNull() {
				// A null cell is written as 0 so that the later cells keep their positions.
				setValue(0);
			}

			// Fills the current cell, then moves right and wraps to the next row when col reaches
			// colSize. With colSize 2, the cell order is (0,0), (0,1), (1,0).
			private void setValue(double value) {
				this.values.setValue(row, col, value);
				col++;
				if (col >= colSize) {
					col = 0;
					row++;
				}
			}

			@Override
			public OlapEntity calculate() {
				// The matrix is returned as filled, and any cells never written keep whatever
				// value the factory gave them.
				return new OlapDoubleMatrixEntity(values);
			}
		};
	}

}
