/*
 * Wraps a CdIMatrix of doubles as an OLAP scalar entity offering arithmetic, transposition,
 * inversion, solving and summary statistics. Each operation delegates to the matrix and then wraps
 * the result through newMatrixEntity or newRowsVector. Subclasses override these hooks so derived
 * entities keep extra data such as axis tuple lists; inverse instead builds a plain entity
 * directly. Each statistic streams the matrix through a freshly created Apache Commons Math
 * storeless statistic, so no calculator state is shared between calls.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.math.CdIMatrix;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import org.apache.commons.math3.stat.descriptive.AbstractStorelessUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.moment.GeometricMean;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.apache.commons.math3.stat.descriptive.rank.Max;
import org.apache.commons.math3.stat.descriptive.rank.Min;
import org.apache.commons.math3.stat.descriptive.summary.Product;
import org.apache.commons.math3.stat.descriptive.summary.Sum;
import org.apache.commons.math3.stat.descriptive.summary.SumOfLogs;
import org.apache.commons.math3.stat.descriptive.summary.SumOfSquares;
import org.jetbrains.annotations.Nullable;

public class OlapDoubleMatrixEntity extends OlapBaseArrayEntity {

    public static final String FRIENDLY_NAME = "matrix";

    /**
     * Computed once at class load through OlapScalarOperators and handed out by getOperatorIndex.
     */
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapDoubleMatrixEntity.class);

    protected final CdIMatrix matrix;

    public OlapDoubleMatrixEntity(CdIMatrix matrix) {
        this.matrix = matrix;
    }

    @Override
    public OlapScalarEntity multiplyByZero() {
        // Goes through newMatrixEntity so that subclass data such as axes survive the zeroing.
        return newMatrixEntity(matrix.allZero());
    }

    @Override
    public boolean isZero() {
        return matrix.isZero();
    }

    @Override
    public String asString() {
        return matrix.asString();
    }

    @Override
    public Object toTidyTableValue() {
        return matrix.toTidyTableValue();
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.UNKNOWN;
    }

    @Override
    public CdIMatrix asValue() {
        return matrix;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return matrix.getClass();
    }

    /**
     * Total cell count, e.g. 3 columns by 4 rows gives 12.
     */
    public int length() {
        return cols() * rows();
    }

    public int cols() {
        return matrix.getColDimension();
    }

    public int rows() {
        return matrix.getRowDimension();
    }

    @Nullable
    public OlapDoubleMatrixEntity inverse() {
        var inverse = matrix.inverse();

        // A null inverse from the matrix is passed on as null rather than wrapped.
        if (inverse == null) {
            return null;
        }

        return new OlapDoubleMatrixEntity(inverse);
    }

    @Nullable
    public OlapDoubleVectorEntity solve(double[] vector) {
        var solution = matrix.solve(vector);

        if (solution == null) {
            return null;
        }

        return newRowsVector(solution);
    }

    @Override
    public boolean doIsConvertibleToJavaType(Class type) {
        return false;
    }

    @Override
    public Object doAsJavaNativeValue(Class expectedClazz) {
        return null;
    }

    @Override
    public int getOperatorIndex() {
        return operatorIndex;
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    /**
     * Arguments are column then row, the reverse of getValue's order: value(2, 0) reads matrix row
     * 0, column 2.
     */
    public double value(int col, int row) {
        return matrix.getValue(row, col);
    }

    public OlapDoubleMatrixEntity round(int precision) {
        return newMatrixEntity(this.matrix.round(precision));
    }

    public double mean() {
        return apply(new Mean());
    }

    public double geometricMean() {
        return apply(new GeometricMean());
    }

    public double max() {
        return apply(new Max());
    }

    public double min() {
        return apply(new Min());
    }

    public double product() {
        return apply(new Product());
    }

    public double sum() {
        return apply(new Sum());
    }

    public double sumLog() {
        return apply(new SumOfLogs());
    }

    public double sumSq() {
        return apply(new SumOfSquares());
    }

    public double variance() {
        // With the default constructor, Apache Commons Math Variance is bias-corrected and divides
        // by n-1; stdev below takes the square root of the same statistic.
        return apply(new Variance());
    }

    public OlapDoubleMatrixEntity transpose() {
        return newMatrixEntity(matrix.transpose());
    }

    public double stdev() {
        return Math.sqrt(apply(new Variance()));
    }

    public OlapDoubleMatrixEntity sum(OlapNumericEntity that) {
        var cdIMatrix = this.matrix.sum(that.value());
        return newMatrixEntity(cdIMatrix);
    }

    public OlapDoubleMatrixEntity sum(OlapDoubleMatrixEntity that) {
        var cdIMatrix = this.matrix.sum(that.matrix);
        return newMatrixEntity(cdIMatrix);
    }

    public OlapDoubleMatrixEntity minus(OlapNumericEntity that) {
        // Subtracting a number is done as adding its negation, e.g. minus 3 calls sum(-3).
        var cdIMatrix = this.matrix.sum(-that.value);
        return newMatrixEntity(cdIMatrix);
    }

    public OlapDoubleMatrixEntity minus(OlapDoubleMatrixEntity that) {
        var cdIMatrix = this.matrix.minus(that.matrix);
        return newMatrixEntity(cdIMatrix);
    }

    public OlapDoubleMatrixEntity multiply(OlapNumericEntity that) {
        var cdIMatrix = this.matrix.multiply(that.value);
        return newMatrixEntity(cdIMatrix);
    }

    public OlapDoubleMatrixEntity multiply(OlapDoubleMatrixEntity vector) {
        var cdIMatrix = this.matrix.multiply(vector.matrix);
        return newMatrixEntity(cdIMatrix);
    }

    public OlapDoubleVectorEntity multiply(OlapDoubleVectorEntity vector) {
        return newRowsVector(this.matrix.multiply(vector.values));
    }

    public OlapDoubleMatrixEntity unaryMinus() {
        // Negation is scaling by -1.
        return newMatrixEntity(this.matrix.multiply(-1D));
    }

    public OlapDoubleMatrixEntity divide(OlapNumericEntity that) {
        // Division is multiplication by the reciprocal, e.g. dividing by 4 multiplies by 0.25.
        // Dividing by 0 multiplies by Infinity under Java double arithmetic.
        var cdIMatrix = this.matrix.multiply(1D / that.value);
        return newMatrixEntity(cdIMatrix);
    }

    public boolean same(OlapDoubleMatrixEntity that) {
        return this.matrix.same(that.matrix);
    }

    public double[] toFlatArray() {
        return matrix.toFlatArray();
    }

    /**
     * Factory hook used by every matrix-returning operation in this class except inverse.
     * Subclasses override it to carry their extra state into results.
     */
    @SuppressWarnings("unchecked")
    protected OlapDoubleMatrixEntity newMatrixEntity(CdIMatrix matrix) {
        return new OlapDoubleMatrixEntity(matrix);
    }

    /**
     * Lets the matrix feed its values to the calculator through eval, then reads the accumulated
     * result. Each caller passes a new calculator, so results from different calls never mix.
     */
    private double apply(AbstractStorelessUnivariateStatistic calculator) {
        this.matrix.eval(calculator);
        return calculator.getResult();
    }

    @SuppressWarnings("unchecked")
    protected OlapDoubleVectorEntity newRowsVector(double[] values) {
        return new OlapDoubleVectorEntity(values);
    }

    @Override
    public String toStringForDebugger() {
        return FRIENDLY_NAME;
    }

    @Override
    public String toStringForDebuggerAsValue() {
        return matrix.asString(1024);
    }

    @Override
    public OlapScalarEntity asConstant() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison keeps a plain matrix from being equal to an axis-aware subclass
        // with the same cells.
        if (o == null || getClass() != o.getClass()) return false;

        OlapDoubleMatrixEntity that = (OlapDoubleMatrixEntity) o;

        return matrix.equals(that.matrix);
    }

    @Override
    public int hashCode() {
        return matrix.hashCode();
    }

}
