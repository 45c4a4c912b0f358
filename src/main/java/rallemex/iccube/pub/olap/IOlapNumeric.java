/*
 * Numeric scalar that exposes its value in several primitive widths, plus two tests for the kind
 * of number it holds.
 */
package rallemex.iccube.pub.olap;

public interface IOlapNumeric extends IOlapScalar {
    boolean isDecimal();

    boolean isDouble();

    double value();

    double doubleValue();

    float floatValue();

    long longValue();

    int intValue();
}
