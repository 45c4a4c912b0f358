/*
 * Extends the buffer-backed view with one in-memory container appended as the last index. The
 * first size-1 entries come from the byte buffer and iContainers, and the final entry is read from
 * mContainer on every access. Because the base searches assume sorted keys, mContainer's key has
 * to sort after every key in the buffer.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import org.roaringbitmap.buffer.MappeableContainer;

public class N_PointableRoaringBufferIM extends N_PointableRoaringBufferI {
    private static long SHALLOW_SIZE_OF=-1;

    private final N_RoaringMappableContainer mContainer;

    N_PointableRoaringBufferIM( N_FactPageImmutableContainersI iContainers, byte[] buffer, int bufferOffset, int size, N_RoaringMappableContainer mContainer ) {
        // The size is incremented so the base class counts the mutable container; the buffer
        // itself still holds only size entries.
        super( null, -1, iContainers, buffer, bufferOffset, size + 1 );

        this.mContainer=mContainer;
    }

    @Override
    public long sizeOf() {
        long size=0;

        // The static cache is separate from the parent's because shallow sizes differ per class.
        size+=SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : ( SHALLOW_SIZE_OF=CdRamUsageEstimator.shallowSizeOf( this ) );

        return size;
    }

    @Override
    protected char getKey( int index ) {
        // The last index belongs to the mutable container, whose key can change between calls.
        if ( index == size - 1 ) {
            return mContainer.getKey();
        }

        return super.getKey( index );
    }

    @Override
    public MappeableContainer getContainerAtIndex( int index ) {
        if ( index == size - 1 ) {
            return mContainer.getContainerEx();
        }

        // size-1 is passed instead of size because the magic region's offset depends on the number
        // of keys actually in the buffer; getMagicNumber would use the incremented size and read
        // at the wrong offset.
        int magicNumber=N_RoaringMetaUtils.getMagic( buffer, bufferOffset, size - 1, index );

        return N_RoaringMappableContainer.deserialize( iContainers, magicNumber );
    }

    @Override
    public int getSerializedSizeInBytesAtIndexForStats( int index ) {
        if ( index == size - 1 ) {
            MappeableContainer c=mContainer.getContainerEx();
            return c.serializedSizeInBytes();
        }

        int magicNumber=N_RoaringMetaUtils.getMagic( buffer, bufferOffset, size - 1, index );
        return N_RoaringMappableContainer.deserializeSerializedSizeInBytesAtIndexForStats( iContainers, magicNumber );
    }
}
