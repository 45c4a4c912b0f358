/*
 * Reads keys and container handles directly from a shared byte buffer in the layout of
 * N_RoaringMetaUtils: at bufferOffset, size 2-byte keys after a 2-byte header, followed by size
 * 4-byte magic numbers. No containers are held here. Each container or stats lookup resolves its
 * magic number through iContainers.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import org.roaringbitmap.buffer.MappeableContainer;

public class N_PointableRoaringBufferI extends N_PointableRoaringBuffer {
    /**
     * The shallow object size is the same for every instance, so it is measured once and cached
     * for the class.
     */
    private static long SHALLOW_SIZE_OF=-1;

    private final N_FactPageRoaringMetaContainerMiniReader check;
    private final int memberIdx;

    protected final N_FactPageImmutableContainersI iContainers;
    protected final byte[] buffer;
    protected final int bufferOffset;

    N_PointableRoaringBufferI( N_FactPageRoaringMetaContainerMiniReader check, int memberIdx, N_FactPageImmutableContainersI iContainers, byte[] buffer, int bufferOffset, int size ) {
        super( size );

        this.check=check;
        this.memberIdx=memberIdx;

        this.iContainers=iContainers;
        this.buffer=buffer;
        this.bufferOffset=bufferOffset;
    }

    @Override
    public long sizeOf() {
        // Reports only this object's shallow size; the shared buffer and the containers are not
        // counted.
        long size=0;

        size+=SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : ( SHALLOW_SIZE_OF=CdRamUsageEstimator.shallowSizeOf( this ) );

        return size;
    }

    public int getMagicNumber( int index ) {
        // Uses the constructor's size to find where the magic-number region starts, so it must
        // equal the count of keys stored in the buffer.
        return N_RoaringMetaUtils.getMagic( buffer, bufferOffset, size, index );
    }

    @Override
    protected char getKey( int index ) {
        return N_RoaringMetaUtils.getKey( buffer, bufferOffset, index );
    }

    @Override
    public MappeableContainer getContainerAtIndex( int i ) {
        int magicNumber=getMagicNumber( i );

        return N_RoaringMappableContainer.deserialize( iContainers, magicNumber );
    }

    @Override
    public int getSerializedSizeInBytesAtIndexForStats( int i ) {
        int magicNumber=getMagicNumber( i );
        return N_RoaringMappableContainer.deserializeSerializedSizeInBytesAtIndexForStats( iContainers, magicNumber );
    }
}
