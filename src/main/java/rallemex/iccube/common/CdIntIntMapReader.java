/*
 * Read access to an int-to-int mapping plus its memory estimate.
 */
package rallemex.iccube.common;

public interface CdIntIntMapReader {
    long sizeOf();

    int getValue(int idx);
}
