/*
 * Contract for pluggable matrix creation, used by CdMatrixFactory when one is installed.
 */
package rallemex.common.math;

public interface CdIMatrixFactory {
    CdIMatrix create(double[] values, int cols);
    CdIMatrix fromVectors(double[][] vectors);
    CdIMatrix create(int rows, int cols);
}
