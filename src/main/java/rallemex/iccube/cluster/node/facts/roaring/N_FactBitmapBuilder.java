/*
 * Sets bits in one member's roaring bitmap by passing each absolute row number to the bitmap data
 * writer. The writer also receives the current mutable container and a function that turns a
 * container into an int. Bits can arrive in a batch from a BitSet shifted by an offset, or one row
 * at a time during restore.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import java.util.BitSet;
import java.util.function.Function;

public class N_FactBitmapBuilder implements N_FactBitmapBuilderI {
    private final int hierarchyIdx;
    private final int memberIdx;
    private final Function<N_RoaringMappableContainer, Integer> toImmutableContainer;
    private final N_PointableRoaringArrayDataWriterI bitmapData;
    private N_RoaringMappableContainer mContainer;

    public N_FactBitmapBuilder(int hierarchyIdx, int memberIdx, Function<N_RoaringMappableContainer, Integer> toImmutableContainer,
            N_PointableRoaringArrayDataWriterI bitmapData, N_RoaringMappableContainer mContainer) {
        this.hierarchyIdx = hierarchyIdx;
        this.memberIdx = memberIdx;
        this.toImmutableContainer = toImmutableContainer;
        this.bitmapData = bitmapData;
        this.mContainer = mContainer;
    }

    @Override
    public void facts_appendBits(BitSet bits, int offset) {
        // Walks only the set bits, and each bit at rowIdx becomes row offset plus rowIdx; with
        // offset 1000 and bits 3 and 7 set, rows 1003 and 1007 are written.
        for (int rowIdx = bits.nextSetBit(0); rowIdx >= 0; rowIdx = bits.nextSetBit(rowIdx + 1)) {
            int pos = offset + rowIdx;
            bitmapData.setBit(toImmutableContainer, mContainer, pos);
        }
    }

    @Override
    public void facts_setBitOnRestore(int row) {
        // The row is already absolute, so no offset is applied.
        bitmapData.setBit(toImmutableContainer, mContainer, row);
    }
}
