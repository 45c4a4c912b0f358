/*
 * Presents a single in-memory container as a one-entry key/container array. Index 0 maps to
 * mContainer's current key and container, and any other index throws IndexOutOfBoundsException.
 * Each access reads mContainer again, so later changes to it are visible.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import org.roaringbitmap.buffer.MappeableContainer;

public class N_PointableRoaringBufferM extends N_PointableRoaringBuffer {
    private static long SHALLOW_SIZE_OF=-1;

    private final N_RoaringMappableContainer mContainer;

    public N_PointableRoaringBufferM( N_RoaringMappableContainer mContainer ) {
        super( 1 );

        this.mContainer=mContainer;
    }

    @Override
    public long sizeOf() {
        long size=0;

        size+=SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : ( SHALLOW_SIZE_OF=CdRamUsageEstimator.shallowSizeOf( this ) );

        return size;
    }

    @Override
    protected char getKey( int index ) {
        if ( index == 0 ) {
            return mContainer.getKey();
        }

        throw new IndexOutOfBoundsException( index );
    }

    @Override
    public MappeableContainer getContainerAtIndex( int index ) {
        if ( index == 0 ) {
            // getContainerEx throws if the container has been cleared to null.
            return mContainer.getContainerEx();
        }

        throw new IndexOutOfBoundsException( index );
    }

    @Override
    public int getSerializedSizeInBytesAtIndexForStats( int index ) {
        if ( index == 0 ) {
            // The stats figure here is the container's actual serialized size, not a value looked
            // up by magic number.
            MappeableContainer c=mContainer.getContainerEx();
            return c.serializedSizeInBytes();
        }

        throw new IndexOutOfBoundsException( index );
    }
}
