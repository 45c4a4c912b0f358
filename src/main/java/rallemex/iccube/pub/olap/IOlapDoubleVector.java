/*
 * Declares the contract for a vector of double values used in scalar calculations. It offers
 * element access, threshold counts, aggregates such as mean, median and variance, histograms,
 * transforms such as sort, round and fft, element-wise arithmetic against a number or another
 * vector, and set operations. Only get is implemented here; every other operation lies with
 * implementations. Result types vary: most transforms return a new vector, while some arithmetic
 * and set operations return a broader scalar type, so callers must not assume a vector back.
 */
package rallemex.iccube.pub.olap;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public interface IOlapDoubleVector extends IOlapScalar {
    /**
     * Alias for value(index), so both give the same element.
     */
    default double get(int index) {
        return value(index);
    }

    int size();

    int length();

    double value(int index);

    double corr(double[] col);

    /**
     * Six counts compare every element against a single limit, one for each of the relations
     * equal, at least, above, at most, below and not equal.
     */
    int countEQ(double limit);

    int countGE(double limit);

    int countGT(double limit);

    int countLE(double limit);

    int countLT(double limit);

    int countNE(double limit);

    /**
     * Marked nullable, so callers must handle a null result.
     */
    @Nullable Double minGT(double limit);

    double cumSum();

    double mean();

    double median();

    double geometricMean();

    double max();

    double min();

    double percentile(double percent);

    double product();

    double sum();

    double sumHP();

    double aggregate();

    double sumLog();

    double sumSq();

    double variance();

    double stdev();

    /**
     * Raising by a vector returns IOlapNumeric, while power(Double) below returns
     * OlapScalarEntity; neither is typed as a vector.
     */
    IOlapNumeric power(IOlapDoubleVector power);

    /**
     * The boxed Double parameters here and in hist can be passed null at compile time; how null is
     * handled lies with implementations.
     */
    double phist(Double bins, Double epsilon);

    IOlapDoubleVector unique();

    IOlapScalar sumOn(@Nullable IOlapDoubleVector vector);

    int hist(Double bins, Double epsilon);

    IOlapDoubleVector histVectorII(int bins);

    IOlapDoubleVector histVector(double interval);

    IOlapDoubleVector histVector(double start, double interval);

    IOlapDoubleVector histVector(int bins, double start, double stop, boolean ceil);


    double norm();

    IOlapDoubleVector sort();

    IOlapDoubleVector parallelSort();

    IOlapDoubleVector copy();

    IOlapDoubleVector fft();

    double first();

    double last();

    IOlapDoubleVector head(double n);

    IOlapDoubleVector tail(double n);

    IOlapDoubleVector cumulative();

    IOlapDoubleVector round(int digits);

    IOlapDoubleVector pMin(double[] vector);

    IOlapDoubleVector pMax(double[] vector);

    IOlapDoubleVector pDif(double[] vector);

    IOlapDoubleVector pAbs();

    IOlapDoubleVector scale();

    IOlapDoubleVector divide(Double number);

    IOlapDoubleVector divide(IOlapDoubleVector vector);

    /**
     * Multiplying by a number returns OlapScalarEntity, whereas multiplying by a vector returns a
     * vector.
     */
    OlapScalarEntity multiply(Double number);

    IOlapDoubleVector multiply(IOlapDoubleVector vector);

    OlapScalarEntity power(Double number);

    IOlapDoubleVector sum(Double number);

    IOlapDoubleVector sum(IOlapDoubleVector vector);

    IOlapDoubleVector minus(Double number);

    IOlapDoubleVector minus(IOlapDoubleVector vector);

    IOlapDoubleVector unaryMinus();

    IOlapDoubleVector reverse();

    /**
     * setMinus and setIntersect return IOlapScalar, while setUnion returns a vector.
     */
    IOlapScalar setMinus(IOlapDoubleVector v2);

    IOlapDoubleVector setUnion(IOlapDoubleVector v2);

    IOlapScalar setIntersect(IOlapDoubleVector v2);

    IOlapScalar toMatrix(int bins);
}
