/*
 * Static entry point for creating matrices: each method forwards to pluginFactory when one has
 * been assigned, and otherwise builds a CdFullMatrix.
 */
package rallemex.common.math;

public abstract class CdMatrixFactory {
    /**
     * Public and mutable; assigning it redirects every later create and fromVectors call.
     */
    public static CdIMatrixFactory pluginFactory = null;

    public static CdIMatrix create(double[] values, int cols) {
        if (pluginFactory != null) {
            return pluginFactory.create(values, cols);
        } else {
            return new CdFullMatrix(values, cols);
        }
    }

    public static CdIMatrix create(int rows, int cols) {
        if (pluginFactory != null) {
            return pluginFactory.create(rows, cols);
        } else {
            return new CdFullMatrix(rows, cols);
        }
    }

    /**
     * Each inner array is one column: {{1,2,3},{4,5,6}} gives a 3x2 matrix whose columns are those
     * two vectors.
     */
    public static CdIMatrix fromVectors(double[][] vectors) {
        if (pluginFactory != null) {
            return pluginFactory.fromVectors(vectors);
        } else {
            return new CdFullMatrix(CdFullMatrix.transpose(vectors));
        }
    }
}
