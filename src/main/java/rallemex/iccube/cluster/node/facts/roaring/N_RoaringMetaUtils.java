package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.utils.CdArrayUtils;

public abstract class N_RoaringMetaUtils {
    /**
     * Reads the 2-byte entry count at the start of a block.
     */
    public static char getSize( byte[] buffer, int offset ) {
        return CdArrayUtils.getChar( buffer, offset );
    }

    public static char getKey( byte[] buffer, int offset, int index ) {
        // Keys start 2 bytes in, at 2 bytes each.
        return CdArrayUtils.getChar( buffer, offset + 2 + index * 2 );
    }

    public static int getMagic( byte[] buffer, int offset, int size, int index ) {
        // Magic numbers follow all size keys, at 4 bytes each.
        return CdArrayUtils.getInt( buffer, offset + 2 + size * 2 + index * 4 );
    }

    public static int getSize( int size ) {
        // Total block length is 2 + 6 × size. E.g. size 3 gives 20 bytes: keys at +2, +4, +6 and
        // magic numbers at +8, +12, +16.
        return 2 + size * 2 + size * 4;
    }
}
