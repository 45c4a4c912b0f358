/*
 * Wraps a double array as a vector scalar for OLAP expressions, with statistics, histograms, set
 * operations and element-wise arithmetic. Statistics go to Commons Math StatUtils. Most arithmetic
 * and reshaping methods change the backing array in place and return this, but a vector marked
 * constant through asConstant first copies itself and applies the change to the copy. A vector
 * built as sorted has its array sorted at construction. Sorted vectors use binary search in
 * indexOf and are cloned before negation or reversal so their order is not broken.
 * Vector-by-vector operations repeat the shorter right-hand vector cyclically, and the pMin, pMax
 * and pDif operations repeat its last element.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.collection.CdArrays;
import rallemex.common.math.CdIMatrix;
import rallemex.common.math.CdMatrixFactory;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.pub.olap.IOlapDoubleVector;
import rallemex.iccube.pub.olap.IOlapNumeric;
import rallemex.iccube.pub.olap.IOlapScalar;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.apache.commons.math3.util.Precision;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapDoubleVectorEntity extends OlapBaseArrayEntity implements IOlapDoubleVector {
    public static final String FRIENDLY_NAME = "vector";
    /**
     * Shared zero-length instance that head and tail return for a non-positive size.
     */
    protected static final OlapDoubleVectorEntity EMPTY = new OlapDoubleVectorEntity();
    /**
     * Operator slot for this class, registered once when the class loads and returned by
     * getOperatorIndex.
     */
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapDoubleVectorEntity.class);

    /**
     * Backing array, kept by reference. Accessors such as asValue and toTidyTableValue hand out
     * this same array, so changes made through them reach the vector.
     */
    protected final double[] values;
    /**
     * Fixed at construction and never updated. When true, indexOf uses binary search, and
     * unaryMinus and reverse work on an unsorted clone.
     */
    protected final boolean sorted;
    /**
     * Set by asConstant. Every in-place mutator checks it and redirects to a copy, so a constant
     * vector's array is left untouched.
     */
    protected boolean constant;

    public OlapDoubleVectorEntity(double... values) {
        this(values, false);
    }

    /**
     * The caller's array is stored without copying, so sorting here also reorders the array the
     * caller passed in.
     */
    public OlapDoubleVectorEntity(double[] values, boolean sort) {
        this.values = values;
        sorted = sort;
        constant = false;
        if (sort) {
            Arrays.parallelSort(values);
        }
    }

    @Override
    public OlapScalarEntity asConstant() {
        constant = true;
        return this;
    }

    @Override
    public int length() {
        return values.length;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public String asString() {
        return Arrays.toString(values);
    }

    @Override
    public double[] toTidyTableValue() {
        return values;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.LIST;
    }

    @Override
    @Nullable
    public OlapScalarEntityTidyType toTidyTableValueSubType() {
        return OlapScalarEntityTidyType.NUMERIC;
    }

    @Override
    public OlapScalarEntity multiplyByZero() {
        // A new zero-filled array of the same length. The sorted flag is kept, which holds because
        // all-zero values are in order.
        return newVectorEntity(new double[values.length], sorted);
    }

    @Override
    public boolean isZero() {
        // A zero-length vector has nothing to test and counts as zero.
        for (double value : values) {
            if (value != 0d) {
                return false;
            }
        }

        return true;
    }

    @Override
    public double[] asValue() {
        return values;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return double[].class;
    }

    // values below 1 are taken as a fraction of the vector length
    protected int getSafePosition(double i) {
        final int maxI = values.length - 1;

        return i <= 0d ? 0 : i < 1d ? (int) (i * (maxI + 1d) - 1d) : (int) (i <= maxI ? i : maxI);
    }

    /**
     * Same scheme as getSafePosition but returns a count. A fraction gives (int)(i * (length +
     * 1)), so with 10 values 0.5 gives 5. Values of 1 and above are truncated and capped at the
     * length.
     */
    protected int getSafeLength(double i) {
        final int maxI = values.length;

        return i <= 0d ? 0 : i < 1d ? (int) (i * (maxI + 1d)) : (int) (i <= maxI ? i : maxI);
    }

    @Override
    public double value(int i) {
        return values[i];
    }

    /**
     * Only negative positions yield NaN. Other values are mapped through getSafePosition, so
     * fractions read a relative position and overlarge values read the last element.
     */
    public double get(double i) {
        if (i < 0d) {
            return Double.NaN;
        }

        return values[getSafePosition(i)];
    }

    @Override
    public double corr(double[] other) {
        // Fewer than two values make the Pearson coefficient undefined, so 0 is returned without
        // calling the library.
        if (values.length < 2) {
            return 0d;
        }

        return new PearsonsCorrelation().correlation(values, other);
    }

    @Override
    public int countEQ(double value) {
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int countGT(double value) {
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] > value) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int countGE(double value) {
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] >= value) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int countLE(double value) {
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] <= value) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int countLT(double value) {
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] < value) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int countNE(double value) {
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] != value) {
                count++;
            }
        }

        return count;
    }

    @Override
    @Nullable
    public Double minGT(double cutoff) {
        // Double.MAX_VALUE marks "nothing found", so null is returned when no value lies strictly
        // above the cutoff.
        double min = Double.MAX_VALUE;

        for (int i = 0; i < values.length; i++) {
            double val = values[i];
            if (val > cutoff) {
                min = Math.min(min, val);
            }
        }

        return min == Double.MAX_VALUE ? null : min;
    }

    /**
     * Adds up the running totals rather than the values. For [1, 2, 3] the running totals are 1, 3
     * and 6, so the result is 10.
     */
    @Override
    public double cumSum() {
        double sum = 0d;
        double cumValue = 0d;

        for (int i = 0; i < values.length; i++) {
            cumValue += values[i];
            sum += cumValue;
        }

        return sum;
    }

    @Override
    public double mean() {
        return StatUtils.mean(values);
    }

    @Override
    public double median() {
        return StatUtils.percentile(values, 50d);
    }

    @Override
    public double geometricMean() {
        return StatUtils.geometricMean(values);
    }

    @Override
    public double max() {
        return StatUtils.max(values);
    }

    @Override
    public double min() {
        return StatUtils.min(values);
    }

    @Override
    public double percentile(double p) {
        return StatUtils.percentile(values, p);
    }

    @Override
    public double product() {
        return StatUtils.product(values);
    }

    @Override
    public double sum() {
        return StatUtils.sum(values);
    }

    /**
     * Feeds each value through the fact-column sum aggregator, so the total follows that
     * aggregator's summing rules. An empty vector returns 0 without creating one.
     */
    @Override
    public double aggregate() {
        if (values.length == 0) {
            return 0;
        }

        final OlapScalarEntityFactColumn.Aggregator na = OlapFactColumnSumDoubleAggregator.create();

        for (double value : values) {
            na.aggregate(value);
        }

        return na.asDoubleValue();
    }

    /**
     * Same as aggregate but uses the aggregator from createHP.
     */
    @Override
    public double sumHP() {
        if (values.length == 0) {
            return 0;
        }

        final OlapScalarEntityFactColumn.Aggregator na = OlapFactColumnSumDoubleAggregator.createHP();

        for (double value : values) {
            na.aggregate(value);
        }

        return na.asDoubleValue();
    }

    @Override
    public double sumLog() {
        return StatUtils.sumLog(values);
    }

    @Override
    public double sumSq() {
        return StatUtils.sumSq(values);
    }

    @Override
    public double variance() {
        return StatUtils.variance(values);
    }

    /**
     * Square root of StatUtils.variance, which is the bias-corrected sample variance (divisor n -
     * 1).
     */
    @Override
    public double stdev() {
        return Math.sqrt(StatUtils.variance(values));
    }

    /**
     * Returns the sum of element-wise products as a single number, reusing the argument
     * cyclically. For [1, 2, 3] against [2] this is 2 + 4 + 6 = 12. An empty argument makes the
     * modulo throw.
     */
    @Override
    public IOlapNumeric power(IOlapDoubleVector vector) {
        var vector_ = (OlapDoubleVectorEntity) vector;
        double res = 0d;
        int length = vector_.values.length;

        for (int i = 0; i < values.length; i++) {
            res += values[i] * vector_.values[i % length];
        }

        return new OlapNumericEntity(res);
    }

    /**
     * Share of values in the half-open range [start, stop) as counted by hist. An empty vector
     * gives 0 rather than dividing by zero.
     */
    @Override
    public double phist(Double start, Double stop) {
        int length = length();

        return length == 0 ? 0d : (double) hist(start, stop) / length;
    }

    /**
     * Sorts a copy when needed, then keeps each value that differs from its predecessor. The
     * isEmpty test makes sure the first value is kept even if it equals the Double.MAX_VALUE seed.
     * The result is flagged sorted.
     */
    @Override
    public OlapDoubleVectorEntity unique() {
        final double[] sortedV;

        if (!sorted) {
            sortedV = new double[values.length];
            System.arraycopy(values, 0, sortedV, 0, values.length);
            Arrays.parallelSort(sortedV);
        } else {
            sortedV = values;
        }

        var list = new DoubleArrayList();
        double lastValue = Double.MAX_VALUE;

        for (int i = 0; i < sortedV.length; i++) {
            double value = sortedV[i];

            if (lastValue != value || list.isEmpty()) {
                list.add(value);
            }

            lastValue = value;
        }

        return new OlapDoubleVectorEntity(list.toDoubleArray(), true);
    }

    /**
     * Each position is truncated to an int and used as an index. Positions outside the array are
     * skipped, so [0.9, 2, 50] over [10, 20, 30] sums 10 + 30 = 40. A null or empty position list
     * yields the empty entity instead of 0.
     */
    @Override
    public OlapScalarEntity sumOn(@Nullable IOlapDoubleVector positions) {
        if (positions == null || positions.length() == 0) {
            return OlapEmptyEntity.INSTANCE;
        }

        var positions_ = (OlapDoubleVectorEntity) positions;
        double sum = 0d;

        for (int i = 0; i < positions_.values.length; i++) {
            int idx = (int) positions_.values[i];

            if (idx >= 0 && idx < values.length) {
                sum += values[idx];
            }
        }

        return new OlapNumericEntity(sum);
    }

    /**
     * Counts values in [start, stop). A null bound leaves that side open, so with both null every
     * value is counted.
     */
    @Override
    public int hist(Double start, Double stop) {
        int count = 0;

        for (double value : values) {
            if (start == null) {
                if (stop == null || value < stop) {
                    count++;
                }
            } else if (value >= start && (stop == null || value < stop)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Splits the range from min to max into bucketCount equal buckets. The maximum value falls at
     * index bucketCount and is folded into the last bucket by overflowToLast. With min 0, max 10
     * and 5 buckets the width is 2, and 10 lands in bucket 4.
     */
    @Override
    public OlapDoubleVectorEntity histVectorII(int bucketCount) {
        double min = min();
        double max = max();

        return histVector(bucketCount, (max - min) / bucketCount, min, true);
    }

    @Override
    public OlapDoubleVectorEntity histVector(double bucketSize) {
        return histVector(bucketSize, min());
    }

    @Override
    public OlapDoubleVectorEntity histVector(double bucketSize, double start) {
        // Bucket count is ceil((max - start) / bucketSize) and at least 1, using min instead of max
        // for a negative size. With start 0, max 10 and size 3 this gives 4 buckets.
        final int countBuckets = Math.max(1, (int) Math.ceil(((bucketSize > 0d ? max() : min()) - start) / bucketSize));

        return histVector(countBuckets, bucketSize, start, true);
    }

    /**
     * Each value goes to floor((value - start) / bucketSize). Negative indexes are dropped. With
     * overflowToLast, higher indexes are added to the last bucket. Without it, only index
     * countBuckets is still clamped into the last bucket and higher ones are dropped. Buckets hold
     * counts, and an empty vector gives an empty vector whatever the count.
     */
    @Override
    public OlapDoubleVectorEntity histVector(int countBuckets, double bucketSize, double start, boolean overflowToLast) {
        if (values.length == 0) {
            return new OlapDoubleVectorEntity();
        }

        final double[] newArray = new double[countBuckets];

        for (int i = 0; i < values.length; i++) {
            double value = values[i];
            final int bucket = (int) Math.floor((value - start) / bucketSize);

            if (bucket >= 0 && (overflowToLast || bucket <= countBuckets)) {
                newArray[Math.min(bucket, countBuckets - 1)]++;
            }
        }

        return new OlapDoubleVectorEntity(newArray);
    }

    @Override
    public double norm() {
        return Math.sqrt(StatUtils.sumSq(values));
    }

    /**
     * Sorts in place unless the vector was built sorted or is constant, in which case a copy is
     * sorted. The sorted field is final, so the returned vector is not flagged as sorted.
     */
    @Override
    public OlapDoubleVectorEntity sort() {
        if (sorted) {
            return this;
        }

        if (constant) {
            return copy().sort();
        }

        Arrays.sort(values);

        return this;
    }

    @Override
    public OlapDoubleVectorEntity parallelSort() {
        if (sorted) {
            return this;
        }

        if (constant) {
            return copy().parallelSort();
        }

        Arrays.parallelSort(values);

        return this;
    }

    /**
     * Copies the array into a new entity through newVectorEntity, keeping the sorted flag. The
     * copy is not constant, so mutators applied to it change it in place.
     */
    @Override
    public OlapDoubleVectorEntity copy() {
        final double[] nvalues = new double[values.length];

        System.arraycopy(values, 0, nvalues, 0, values.length);

        OlapDoubleVectorEntity vector = newVectorEntity(nvalues, sorted);

        return vector;
    }

    @Override
    public OlapDoubleVectorEntity fft() {
        // Returns the magnitude of each forward-transform coefficient, written in reverse order.
        // The input is zero-padded, so five values give eight outputs.
        final FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
        // The transform takes a power of two values, so the vector is padded with zeros up to one.
        final int size = Integer.bitCount(values.length) == 1 ? values.length : Integer.highestOneBit(values.length) << 1;
        final Complex[] ret = fft.transform(Arrays.copyOf(values, size), TransformType.FORWARD);
        final double[] newArray = new double[ret.length];

        for (int i = 0; i < ret.length; i++) {
            newArray[ret.length - 1 - i] = ret[i].abs();
        }

        return new OlapDoubleVectorEntity(newArray, false);
    }

    @Override
    public double first() {
        return values.length > 0 ? values[0] : Double.NaN;
    }

    @Override
    public double last() {
        return values.length > 0 ? values[values.length - 1] : Double.NaN;
    }

    /**
     * A size at or above the length returns this vector unchanged, and a size of zero or below
     * returns the shared empty vector. Fractions are converted by getSafeLength, and the first
     * elements are copied into a new vector.
     */
    @Override
    public OlapDoubleVectorEntity head(double newSizeD) {
        if (newSizeD >= values.length) {
            return this;
        }

        if (newSizeD <= 0d) {
            return EMPTY;
        }

        final int newSize = getSafeLength(newSizeD);
        final double[] newArray = new double[newSize];

        System.arraycopy(values, 0, newArray, 0, newSize);

        return new OlapDoubleVectorEntity(newArray, sorted);
    }

    /**
     * Same size rules as head, but copies the last newSize elements.
     */
    @Override
    public OlapDoubleVectorEntity tail(double newSizeD) {
        if (newSizeD >= values.length) {
            return this;
        }

        if (newSizeD <= 0d) {
            return EMPTY;
        }

        final int newSize = getSafeLength(newSizeD);
        final double[] newArray = new double[newSize];

        System.arraycopy(values, values.length - newSize, newArray, 0, newSize);

        return new OlapDoubleVectorEntity(newArray, sorted);
    }

    @Override
    public boolean doIsConvertibleToJavaType(Class target) {
        if (IOlapDoubleVector.class.equals(target)) {
            return true;
        }

        return double[].class.equals(target);
    }

    /**
     * Returns this for the vector interface and the backing array itself for double[], not a copy.
     * Any other class gives null.
     */
    @Override
    public Object doAsJavaNativeValue(Class expectedClazz) {
        if (IOlapDoubleVector.class.equals(expectedClazz)) {
            return this;
        }

        if (double[].class == expectedClazz) {
            return asValue();
        }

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
     * Factory used by copy, multiplyByZero, the set operations, unaryMinus and reverse. An
     * overriding class can return its own type from these operations.
     */
    protected OlapDoubleVectorEntity newVectorEntity(double[] newArray, boolean sorted) {
        return new OlapDoubleVectorEntity(newArray, sorted);
    }

    @Override
    public OlapScalarEntity asInitialValueFor(OlapMember[] members, OlapMember measure, OlapAggregationType aggregationType) {
        // For vector aggregation types the vector is its own starting value. Other types use the
        // superclass rule.
        if (aggregationType.isVector()) {
            return this;
        }

        return super.asInitialValueFor(members, measure, aggregationType);
    }

    @Override
    public OlapAbstractObjectEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
        // Vector aggregation concatenates this vector's values with the incoming vector's values
        // into a new entity. With any other type or entity the superclass handles it.
        if (aggregationType.isVector() && entity instanceof OlapDoubleVectorEntity vectorEntity) {
            double[] nvalues = new double[values.length + vectorEntity.values.length];

            System.arraycopy(values, 0, nvalues, 0, values.length);
            System.arraycopy(vectorEntity.values, 0, nvalues, values.length, vectorEntity.values.length);

            return new OlapDoubleVectorEntity(nvalues, sorted);
        }

        return super.aggregate(members, measure, entity, aggregationType);
    }

    @Override
    public String toStringForDebugger() {
        return FRIENDLY_NAME;
    }

    @Override
    public String toStringForDebuggerAsValue() {
        return CdArrays.toString(values, 1024);
    }

    @Override
    public OlapDoubleVectorEntity cumulative() {
        if (constant) {
            return copy().cumulative();
        }

        double sum = 0d;

        for (int i = 0; i < values.length; i++) {
            // Replaces each element with the running total in place, so [1, 2, 3] becomes [1, 3,
            // 6].
            values[i] = sum += values[i];
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity round(int precision) {
        if (constant) {
            return copy().round(precision);
        }

        for (int i = 0; i < values.length; i++) {
            // Adding 0d turns a negative zero from rounding, such as -0.001 at two places, into
            // positive zero.
            values[i] = Precision.round(values[i], precision) + 0d;
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity pMin(double[] other) {
        if (constant) {
            return copy().pMin(other);
        }

        // Index of the other array's last element. Past that point the same element is compared
        // with every remaining value, so [1, 9, 4] against [5] gives [1, 5, 4].
        final int oLength = other.length - 1;

        for (int i = 0; i < values.length; i++) {
            values[i] = Math.min(values[i], other[Math.min(i, oLength)]);
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity pMax(double[] other) {
        if (constant) {
            return copy().pMax(other);
        }

        // Clamped index into the other array, as in pMin, so a shorter other array repeats its
        // last value.
        final int oLength = other.length - 1;

        for (int i = 0; i < values.length; i++) {
            values[i] = Math.max(values[i], other[Math.min(i, oLength)]);
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity pDif(double[] other) {
        if (constant) {
            return copy().pDif(other);
        }

        // Clamped index into the other array, as in pMin. Each value becomes its absolute
        // difference from the matching other value.
        final int oLength = other.length - 1;

        for (int i = 0; i < values.length; i++) {
            values[i] = Math.abs(values[i] - other[Math.min(i, oLength)]);
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity pAbs() {
        if (constant) {
            return copy().pAbs();
        }

        for (int i = 0; i < values.length; i++) {
            values[i] = Math.abs(values[i]);
        }

        return this;
    }

    /**
     * Min-max scaling in place so the smallest value becomes 0 and the largest 1. For [2, 4, 6]
     * the result is [0, 0.5, 1]. When all values are equal the range is 0, and each result becomes
     * NaN.
     */
    @Override
    public OlapDoubleVectorEntity scale() {
        if (constant) {
            return copy().scale();
        }

        if (values.length == 0) {
            return this;
        }

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        for (int i = 0; i < values.length; i++) {
            double value = values[i];

            min = Math.min(value, min);
            max = Math.max(value, max);
        }

        double scale = max - min;

        for (int i = 0; i < values.length; i++) {
            values[i] = (values[i] - min) / scale;
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity divide(Double value) {
        // A null divisor is treated as 0, so by IEEE rules non-zero values become infinite and
        // zeros become NaN.
        if (value == null) {
            value = 0d;
        }

        if (constant) {
            return copy().divide(value);
        }

        for (int i = 0; i < values.length; i++) {
            values[i] /= value;
        }

        return this;
    }

    public OlapDoubleVectorEntity divide(OlapNumericEntity num) {
        return divide(num.value());
    }

    /**
     * Divides element-wise, reusing the divisor vector cyclically. For [4, 6, 8] over [2, 3] the
     * result is [2, 2, 4].
     */
    @Override
    public OlapDoubleVectorEntity divide(IOlapDoubleVector vector) {
        if (constant) {
            return copy().divide(vector);
        }

        var vector_ = (OlapDoubleVectorEntity) vector;
        int length = vector_.values.length;

        for (int i = 0; i < values.length; i++) {
            values[i] /= vector_.values[i % length];
        }

        return this;
    }

    @Override
    public OlapScalarEntity multiply(Double value) {
        // Unlike sum and minus, a null factor returns the empty entity rather than this vector.
        if (value == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        if (constant) {
            return copy().multiply(value);
        }

        for (int i = 0; i < values.length; i++) {
            values[i] *= value;
        }

        return this;
    }

    public OlapDoubleVectorEntity multiply(OlapNumericEntity num) {
        return (OlapDoubleVectorEntity) multiply(num.value());
    }

    @Override
    public OlapDoubleVectorEntity multiply(IOlapDoubleVector vector) {
        if (constant) {
            return copy().multiply(vector);
        }

        // Element-wise product with the argument reused cyclically, as in divide.
        var vector_ = (OlapDoubleVectorEntity) vector;
        int length = vector_.values.length;

        for (int i = 0; i < values.length; i++) {
            values[i] *= vector_.values[i % length];
        }

        return this;
    }

    @Override
    public OlapScalarEntity power(Double value) {
        // A null exponent returns the empty entity. Otherwise each element is raised to the
        // exponent in place.
        if (value == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        if (constant) {
            return copy().power(value);
        }

        for (int i = 0; i < values.length; i++) {
            values[i] = Math.pow(values[i], value);
        }

        return this;
    }

    public OlapDoubleVectorEntity power(OlapNumericEntity num) {
        return (OlapDoubleVectorEntity) power(num.value());
    }

    @Override
    public OlapDoubleVectorEntity sum(Double value) {
        // A null addend leaves the vector unchanged and returns it.
        if (value == null) {
            return this;
        }

        if (constant) {
            return copy().sum(value);
        }

        for (int i = 0; i < values.length; i++) {
            values[i] += value;
        }

        return this;
    }

    public OlapDoubleVectorEntity sum(OlapNumericEntity num) {
        return sum(num.value());
    }

    @Override
    public OlapDoubleVectorEntity sum(IOlapDoubleVector vector) {
        if (constant) {
            return copy().sum(vector);
        }

        // Element-wise addition with the argument reused cyclically, so [1, 2, 3] plus [10, 20]
        // gives [11, 22, 13].
        var vector_ = (OlapDoubleVectorEntity) vector;
        int length = vector_.values.length;

        for (int i = 0; i < values.length; i++) {
            values[i] += vector_.values[i % length];
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity minus(Double value) {
        // A null value leaves the vector unchanged and returns it.
        if (value == null) {
            return this;
        }

        if (constant) {
            return copy().minus(value);
        }

        for (int i = 0; i < values.length; i++) {
            values[i] -= value;
        }

        return this;
    }

    public OlapDoubleVectorEntity minus(OlapNumericEntity num) {
        return minus(num.value());
    }

    @Override
    public OlapDoubleVectorEntity minus(IOlapDoubleVector vector) {
        if (constant) {
            return copy().minus(vector);
        }

        // Element-wise subtraction with the argument reused cyclically, as in sum.
        var vector_ = (OlapDoubleVectorEntity) vector;
        int length = vector_.values.length;

        for (int i = 0; i < values.length; i++) {
            values[i] -= vector_.values[i % length];
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity unaryMinus() {
        // Negating a sorted array would reverse its order, so a clone is wrapped as unsorted and
        // negated, and the sorted original is left as it was.
        if (sorted) {
            return newVectorEntity(values.clone(), false).unaryMinus();
        }

        if (constant) {
            return copy().unaryMinus();
        }

        for (int i = 0; i < values.length; i++) {
            values[i] = -values[i];
        }

        return this;
    }

    @Override
    public OlapDoubleVectorEntity reverse() {
        // Reversing would break the sorted order, so a sorted vector reverses an unsorted clone
        // instead of itself.
        if (sorted) {
            return newVectorEntity(values.clone(), false).reverse();
        }

        if (constant) {
            return copy().reverse();
        }

        if (values.length == 0) {
            return this;
        }

        int j = values.length - 1;
        // Swaps mirrored pairs up to the midpoint. With an odd length the middle element stays in
        // place.
        for (int i = 0, end = values.length / 2; i < end; i++, j--) {
            final double temp = values[i];
            values[i] = values[j];
            values[j] = temp;
        }

        return this;
    }

    /**
     * Keeps each value not found by the other vector's indexOf, with duplicates and order
     * preserved. The sorted flag is carried over because filtering does not reorder. An empty
     * result yields the empty entity.
     */
    @Override
    public OlapScalarEntity setMinus(IOlapDoubleVector vectorEntity) {
        var vectorEntity_ = (OlapDoubleVectorEntity) vectorEntity;
        final double[] newValues = Arrays.stream(values).filter(i -> vectorEntity_.indexOf(i) < 0).toArray();

        if (newValues == null || newValues.length == 0) {
            return OlapEmptyEntity.INSTANCE;
        }

        return newVectorEntity(newValues, sorted);
    }

    /**
     * Concatenates both arrays with duplicates kept. The result is flagged unsorted because the
     * two parts need not be in order together.
     */
    @Override
    public OlapDoubleVectorEntity setUnion(IOlapDoubleVector vectorEntity) {
        var vectorEntity_ = (OlapDoubleVectorEntity) vectorEntity;
        final double[] newValues = new double[length() + vectorEntity.length()];
        System.arraycopy(values, 0, newValues, 0, length());
        System.arraycopy(vectorEntity_.values, 0, newValues, length(), vectorEntity.length());

        OlapDoubleVectorEntity newVector = newVectorEntity(newValues, false);

        return newVector;
    }

    /**
     * Keeps each value that the other vector's indexOf finds, preserving order and duplicates. An
     * empty result yields the empty entity rather than an empty vector.
     */
    @Override
    public OlapScalarEntity setIntersect(IOlapDoubleVector vectorEntity) {
        var vectorEntity_ = (OlapDoubleVectorEntity) vectorEntity;
        final double[] newValues = Arrays.stream(values).filter(i -> vectorEntity_.indexOf(i) >= 0).toArray();

        if (newValues == null || newValues.length == 0) {
            return OlapEmptyEntity.INSTANCE;
        }

        return newVectorEntity(newValues, sorted);
    }

    @Override
    public IOlapScalar toMatrix(int cols) {
        CdIMatrix cdIMatrix = CdMatrixFactory.create(values, cols);
        return new OlapDoubleMatrixEntity(cdIMatrix);
    }

    public boolean contains(Double value) {
        if (value == null) {
            return false;
        }

        return indexOf(value) != -1;
    }

    public int indexOf(Double value) {
        if (value == null) {
            return -1;
        }

        // On a sorted vector, binary search is used and a negative insertion point is turned into
        // -1. When a value occurs more than once, any of its positions may be returned.
        if (sorted) {
            int pos = Arrays.binarySearch(values, value);

            return pos < 0 ? -1 : pos;
        }

        return CdArrays.indexOf(values, value);
    }

    /**
     * Equality needs the same concrete class and the same elements in order. The sorted and
     * constant flags are ignored, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        var that = (OlapDoubleVectorEntity) o;

        return Arrays.equals(values, that.values);
    }

    @NotNull
    public String doFormat(String prefix, String suffix, String delimiter) {
        return doFormat(prefix, suffix, delimiter, -1, -1);
    }

    @NotNull
    public String doFormat(String prefix, String suffix, String delimiter, int limitCount, int limitSizeKb) {
        // A limitCount of -1 means format every value. Other counts are capped at the vector
        // length.
        int size = limitCount == -1 ? values.length : Math.min(values.length, limitCount);

        return _doFormat(size, i -> Double.toString(values[i]), prefix, suffix, delimiter, limitSizeKb);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
