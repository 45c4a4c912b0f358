/*
 * Common contract for matrices of doubles: shape and cell access, scalar and matrix arithmetic
 * returning matrices, vector product and flattening, transpose, inverse, linear solve, rounding,
 * zero tests, statistics and in-place cell writes.
 */
package rallemex.common.math;

import org.apache.commons.math3.stat.descriptive.AbstractStorelessUnivariateStatistic;

public interface CdIMatrix {
    Object toTidyTableValue();
    String asString();
    String asString(int maxSize);

    int getColDimension();
    int getRowDimension();
    double getValue(int row, int col);

    /**
     * Returns 0 for a row or column at or past the dimension, which lets operations combine
     * matrices of different shapes; negative indices reach getValue unchanged.
     */
    default double getSafe(int row, int col) {
        if ((row < getRowDimension()) && (col < getColDimension())) {
            return getValue(row, col);
        } else {
            return 0d;
        }
    }

    CdIMatrix sum(double value);
    CdIMatrix multiply(double value);

    CdIMatrix sum(CdIMatrix matrix);
    CdIMatrix minus(CdIMatrix matrix);
    CdIMatrix multiply(CdIMatrix matrix);

    double[] multiply(double[] vector);
    double[] toFlatArray();

    // Matrix specific
    CdIMatrix transpose();

    CdIMatrix inverse();

    double[] solve(double[] vector);

    boolean same(CdIMatrix other);

    void eval(AbstractStorelessUnivariateStatistic stats);

    CdIMatrix round(int precision);

    CdIMatrix allZero();

    boolean isZero();

    void setValue(int row, int col, double value);
}
