/*
 * Sets fact-row bits in a bitmap, either as an offset block of bits or as single restored rows.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import java.util.BitSet;

public interface N_FactBitmapBuilderI {
    void facts_appendBits(BitSet bits, int offset);

    void facts_setBitOnRestore(int row);
}
