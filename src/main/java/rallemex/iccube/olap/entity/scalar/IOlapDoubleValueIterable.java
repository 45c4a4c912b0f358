/*
 * Exposes a count and positional read access to a sequence of double values.
 */
package rallemex.iccube.olap.entity.scalar;

public interface IOlapDoubleValueIterable {

    int size();

    double value(int pos);
}
