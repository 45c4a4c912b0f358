/*
 * Dense row-major matrix of doubles backed directly by a double[][] that is neither copied on
 * construction nor when returned by toTidyTableValue, so changes made through either side show in
 * both. Element-wise arithmetic builds a new matrix from CdArrays.copy of the current values,
 * while inverse and solve wrap the same array in Commons Math and use an LU decomposition.
 * Operations that read another matrix go through getSafe, so a smaller operand contributes zeros
 * beyond its bounds. The column count is taken from row 0, so rows are expected to share one
 * length.
 */
package rallemex.common.math;

import rallemex.common.collection.CdArrays;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.descriptive.AbstractStorelessUnivariateStatistic;
import org.apache.commons.math3.util.Precision;
import org.jetbrains.annotations.Nullable;

public class CdFullMatrix implements CdIMatrix {
    private final double[][] values;

    public CdFullMatrix(double[][] values) {
        this.values = values;
    }

    public CdFullMatrix(int rowDim, int colDim) {
        this.values = new double[rowDim][colDim];
    }

    /**
     * Splits a row-major flat array into rows of cols cells: 6 values with cols 3 give 2 rows,
     * v0..v2 then v3..v5. A length not divisible by cols throws, and cols of 0 throws
     * ArithmeticException from the modulo.
     */
    public CdFullMatrix(double[] values, int cols) {
        if ((values.length % cols) != 0) {
            throw new RuntimeException("Not a n*m matrix ( m = " + cols + ", length " + values.length + " )");
        } else {
            final int rows = values.length / cols;

            this.values = new double[rows][cols];
            for (int i = 0, pos = 0; i < this.values.length; i++, pos += cols) {
                System.arraycopy(values, pos, this.values[i], 0, cols);
            }
        }
    }

    @Override
    public Object toTidyTableValue() {
        return values;
    }

    @Override
    public String asString() {
        return CdArrays.toString(values);
    }

    @Override
    public String asString(int maxSize) {
        return CdArrays.toString(values, maxSize);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a matrix with no rows.
     */
    @Override
    public int getColDimension() {
        return values[0].length;
    }

    @Override
    public int getRowDimension() {
        return values.length;
    }

    @Override
    public double getValue(int row, int col) {
        return values[row][col];
    }

    @Override
    public CdIMatrix sum(double value) {
        final double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            final double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] += value;
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public CdIMatrix multiply(double value) {
        final double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            final double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] *= value;
            }
        }

        return new CdFullMatrix(newValues);
    }

    /**
     * The result keeps this matrix's shape: cells outside the other matrix add 0 and the other
     * matrix's extra cells are ignored, so 2x2 plus 1x1 changes only cell (0,0).
     */
    @Override
    public CdIMatrix sum(CdIMatrix matrix) {
        final double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            final double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] += matrix.getSafe(row, col);
            }
        }

        return new CdFullMatrix(newValues);
    }

    /**
     * Same shape rule as sum(CdIMatrix), with subtraction.
     */
    @Override
    public CdIMatrix minus(CdIMatrix matrix) {
        final double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            final double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] -= matrix.getSafe(row, col);
            }
        }

        return new CdFullMatrix(newValues);
    }

    /**
     * Standard product, which requires the other row count to equal this column count: 2x3 times
     * 3x4 gives 2x4, each cell being the sum of three products along a row and a column.
     */
    @Override
    public CdIMatrix multiply(CdIMatrix matrix) {
        final int rowDimension = getRowDimension();
        final int colDimension = getColDimension();
        final int matrixColDimension = matrix.getColDimension();
        final int matrixRowDimension = matrix.getRowDimension();

        if (matrixRowDimension != colDimension) {
            throw new RuntimeException("Matrix can not be multiplied");
        } else {
            final double[][] newValues = new double[rowDimension][matrixColDimension];

            for (int row = 0; row < rowDimension; row++) {
                final double[] newCols = newValues[row] = new double[matrixColDimension];

                for (int col = 0; col < matrixColDimension; col++) {
                    double cellValue = 0d;

                    for (int k = 0; k < colDimension; k++) {
                        cellValue += (getSafe(row, k) * matrix.getSafe(k, col));
                    }

                    newCols[col] = cellValue;
                }
            }

            return new CdFullMatrix(newValues);
        }
    }

    /**
     * Treats entries past the vector's end as 0 and ignores entries beyond the column count; the
     * result length equals the row count. For a 2x3 matrix times {1,2}, each row gives v0*1 + v1*2
     * + v2*0.
     */
    @Override
    public double[] multiply(double[] vector) {
        final double[] newVector = new double[getRowDimension()];

        for (int row = 0; row < newVector.length; row++) {
            final double[] colArray = values[row];
            double value = 0d;

            for (int col = 0; col < colArray.length; col++) {
                value += (colArray[col] * ((col < vector.length) ? vector[col] : 0d));
            }

            newVector[row] = value;
        }

        return newVector;
    }

    /**
     * Inverse of the (values, cols) constructor: row r fills positions r*cols through
     * r*cols+cols-1.
     */
    @Override
    public double[] toFlatArray() {
        final int colDimension = getColDimension();
        final double[] newVector = new double[getRowDimension() * colDimension];

        for (int row = 0; row < values.length; row++) {
            final double[] value = values[row];
            System.arraycopy(value, 0, newVector, (row * colDimension), value.length);
        }

        return newVector;
    }

    @Override
    public CdIMatrix transpose() {
        return new CdFullMatrix(transpose(values));
    }

    /**
     * Commons Math throws for a non-square or singular matrix; the result wraps the new array
     * returned by getData().
     */
    @Nullable
    @Override
    public CdIMatrix inverse() {
        final Array2DRowRealMatrix commonMatrix = new Array2DRowRealMatrix(values, false);
        final RealMatrix inverseMatrix = new LUDecomposition(commonMatrix).getSolver().getInverse();

        return new CdFullMatrix(inverseMatrix.getData());
    }

    /**
     * Solves values * x = vector by LU; the vector length must equal the row count, and a singular
     * matrix throws as in inverse().
     */
    @Nullable
    @Override
    public double[] solve(double[] vector) {
        final Array2DRowRealMatrix commonMatrix = new Array2DRowRealMatrix(values, false);
        final RealVector solution = new LUDecomposition(commonMatrix).getSolver().solve(new ArrayRealVector(vector, false));

        return solution.toArray();
    }

    /**
     * Only another CdFullMatrix with equal values counts as the same, since this defers to equals.
     */
    @Override
    public boolean same(CdIMatrix other) {
        return equals(other);
    }

    /**
     * Feeds every cell, row by row, into the statistic; nothing is reset first, so earlier
     * increments stay included.
     */
    @Override
    public void eval(AbstractStorelessUnivariateStatistic stats) {
        for (int row = 0; row < values.length; row++) {
            final double[] colArray = values[row];

            for (int col = 0; col < colArray.length; col++) {
                stats.increment(colArray[col]);
            }
        }
    }

    /**
     * Rounds each cell to precision decimal places with the Commons Math default half-up mode,
     * e.g. 1.236 at precision 2 gives 1.24.
     */
    @Override
    public CdIMatrix round(int precision) {
        final double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            final double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                // adding 0.0 turns -0.0 into 0.0
                colArray[col] = Precision.round(colArray[col], precision) + 0.0d;
            }
        }

        return new CdFullMatrix(newValues);
    }

    /**
     * New matrix of the same shape filled with zeros; it shares no array with this one.
     */
    @Override
    public CdIMatrix allZero() {
        final double[][] newValues = new double[values.length][];
        final int colDimension = getColDimension();

        for (int row = 0; row < newValues.length; row++) {
            final double[] colArray = new double[colDimension];

            newValues[row] = colArray;
            for (int col = 0; col < colArray.length; col++) {
                colArray[col] = 0d;
            }
        }

        return new CdFullMatrix(newValues);
    }

    /**
     * -0.0 counts as zero because it compares equal to 0d, while any NaN cell makes the result
     * false.
     */
    @Override
    public boolean isZero() {
        for (int row = 0; row < values.length; row++) {
            final double[] colArray = values[row];

            for (int col = 0; col < colArray.length; col++) {
                if (colArray[col] != 0d) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void setValue(int row, int col, double value) {
        values[row][col] = value;
    }

    /**
     * Any other CdIMatrix implementation is unequal, even when it has the same cells.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CdFullMatrix) {
            final CdFullMatrix otherMatrix = (CdFullMatrix) other;

            return CdArrays.equals(values, otherMatrix.values);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    /**
     * Rows become columns: a 2x3 array gives a 3x2 array with transposed[j][i] = matrix[i][j]. An
     * empty array is returned as is, and the column count comes from row 0.
     */
    static double[][] transpose(double[][] matrix) {
        if (matrix.length == 0) {
            return matrix;
        } else {
            final int rows = matrix.length;
            final int cols = matrix[0].length;
            final double[][] transposed = new double[cols][rows];

            // x, y => y, x
            for (int j = 0; j < cols; j++) {
                final double[] transposedLine = transposed[j];

                for (int i = 0; i < rows; i++) {
                    transposedLine[i] = matrix[i][j];
                }
            }

            return transposed;
        }
    }
}
