/*
 * Builds a dense matrix of doubles from cell values and returns it together with its row and
 * column tuple sets. The framework calls init with the row and column sets, which size the matrix.
 * It then feeds addValue or addNull once per cell in row-major order, and finally calls calculate.
 * The row and col cursors are state of each calculator instance and move only forward.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.math.CdIMatrix;
import rallemex.common.math.CdMatrixFactory;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixAEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;

public class OlapMatrixAFunction extends OlapBaseGenericMatrixFunction {
	public static final String NAME = "MatrixA";

	public OlapMatrixAFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapSetCalculatorExpression createCalculator() {
		return new OlapSetCalculatorExpression() {
			private GFFunctionArgs funArgs;
			public OlapListTupleSet<?> rowList;
			public OlapListTupleSet<?> colList;

			int colSize;
			CdIMatrix values;
			int row = 0;
			int col = 0;

			@Override
			public void init(GFFunctionArgs funArgs,
					OlapListTupleSet<? extends OlapTuple> rowList, OlapListTupleSet<? extends OlapTuple> colList) {
				this.funArgs = funArgs;
				this.rowList = rowList;
				this.colList = colList;
				this.colSize = colList.size();
				// The matrix is sized once, at the row count by the column count. colSize is kept
				// because the cursor wraps on it.
				this.values = CdMatrixFactory.create(rowList.size(), colSize);
			}

			@Override
			public void addValue(GFContext context, OlapScalarEntity value) {
				if (value instanceof OlapNumericEntity) {
					OlapNumericEntity numeric = (OlapNumericEntity) value;
					setValue(numeric.doubleValue());
				} else {
					// A value that is not numeric is reported as a type mismatch against argument
					// 3.
					funArgs.onFunctionArgTypeMismatchError(context, 3, "numeric", value.getFriendlyTypeName());
				}
			}

			@Override
			public void addNull() {
				// An empty cell is stored as 0, so it still takes its slot and the later values
				// stay aligned.
				setValue(0);
			}

			// Writes at the cursor, then advances column-first. With colSize 3, a write at (0,2)
			// moves col to 3, which wraps the cursor to (1,0).
			private void setValue(double value) {
				values.setValue(row, col, value);
				col++;
				if (col >= colSize) {
					col = 0;
					row++;
				}
			}

			@Override
			public OlapEntity calculate() {
				// The column set is passed before the row set, in the order the entity's
				// constructor takes them.
				return new OlapDoubleMatrixAEntity(colList, rowList, values);
			}
		};
	}

}
