/*
 * Implements the read side of a roaring key/container array over an abstract indexed source.
 * Subclasses supply getKey, getContainerAtIndex and size figures, and every search, pointer walk
 * and first/last query here is built from those accessors. Keys are 16-bit chars assumed to be in
 * ascending unsigned order; both the galloping search in advanceUntil and the binary search behind
 * getIndex and getContainerIndex rely on that order. The container pointer reads through the same
 * accessors by index, so it sees whatever the subclass returns at the time of each call.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import java.io.DataOutput;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MappeableBitmapContainer;
import org.roaringbitmap.buffer.MappeableContainer;
import org.roaringbitmap.buffer.MappeableContainerPointer;
import org.roaringbitmap.buffer.MappeableRunContainer;
import org.roaringbitmap.buffer.PointableRoaringArray;

public abstract class N_PointableRoaringBuffer implements PointableRoaringArray {
    /**
     * Number of key/container entries; valid indices run from 0 to size-1.
     */
    protected final int size;

    N_PointableRoaringBuffer( int size ) {
        this.size=size;
    }

    /**
     * Returns the high 16 bits shared by every value in the container at this index.
     */
    protected abstract char getKey( int index );

    @Override
    public int advanceUntil( char x, int pos ) {
        int lower=pos + 1;

        // special handling for a possibly common sequential case
        if ( lower >= size || getKey( lower ) >= x ) {
            return lower;
        }

        // bootstrap an upper limit

        int spansize; // hoisted

        for ( spansize=1; lower + spansize < size && getKey( lower + spansize ) < x; spansize*=2 ) {
            ; // query doubling points
        }
        // If doubling ran past the end, the last index is the upper bound, and a key still below x
        // there means no index qualifies.
        int upper=( lower + spansize < size ) ? lower + spansize : size - 1;

        if ( getKey( upper ) == x ) {
            return upper;
        }

        if ( getKey( upper ) < x ) { // means x is greater than largest element
            return size;
        }

        // now x < getKey(upper) ... do binary search

        lower+=( spansize / 2 ); // lower was inclusive, but known to be idx of a smaller key

        int mid;

        while ( lower + 1 != upper ) {
            mid=( lower + upper ) / 2;

            if ( getKey( mid ) == x ) {
                return mid;
            }

            if ( getKey( mid ) < x ) {
                lower=mid;
            } else {
                upper=mid;
            }
        }

        // The loop ends with lower and upper adjacent, so upper holds the first key above x.
        return upper; // means that upper remained inclusive in this algorithm
    }

    @Override
    public PointableRoaringArray clone() {
        throw new RuntimeException();
    }

    @Override
    public boolean containsForContainerAtIndex( int i, char x ) {
        return false;
    }

    @Override
    public int getCardinality( int i ) {
        return getContainerAtIndex( i ).getCardinality();
    }

    @Override
    public Boolean validate() {
        return null;
    }

    @Override
    public int getContainerIndex( char x ) {
        // Returns the index of key x, or -(insertion point)-1 when x is absent.
        return hybridUnsignedBinarySearch( this::getKey, 0, size, x );
    }

    @Override
    public abstract MappeableContainer getContainerAtIndex( int i );

    public abstract int getSerializedSizeInBytesAtIndexForStats( int i );

    @Override
    public MappeableContainerPointer getContainerPointer() {
        return getContainerPointer( 0 );
    }

    @Override
    public MappeableContainerPointer getContainerPointer( int startIndex ) {
        return new MappeableContainerPointer() {
            int k=startIndex;

            @Override
            public void advance() {
                ++k;
            }

            @Override
            public MappeableContainerPointer clone() {
                try {
                    return (MappeableContainerPointer)super.clone();
                }
                catch ( CloneNotSupportedException e ) {
                    return null;
                }
            }

            @Override
            public int compareTo( MappeableContainerPointer o ) {
                // Orders by key, then by cardinality descending, so for equal keys the fuller
                // container sorts first.
                if ( key() != o.key() ) {
                    return key() - o.key();
                }

                return o.getCardinality() - getCardinality();
            }

            @Override
            public int getCardinality() {
                return getContainer().getCardinality();
            }

            @Nullable
            @Override
            public MappeableContainer getContainer() {
                // Past the end this yields null rather than throwing. hasContainer also rejects a
                // negative k, which previous can produce.
                if ( k >= size ) {
                    return null;
                }

                return getContainerAtIndex( k );
            }

            @Override
            public int getSizeInBytes() {
                return hasContainer() ? getContainer().getSizeInBytes() : 0;
            }

            @Override
            public boolean hasContainer() {
                return 0 <= k && k < size;
            }

            @Override
            public boolean isBitmapContainer() {
                return getContainer() instanceof MappeableBitmapContainer;
            }

            @Override
            public boolean isRunContainer() {
                return getContainer() instanceof MappeableRunContainer;
            }

            @Override
            public char key() {
                return getKey( k );
            }

            @Override
            public void previous() {
                --k;
            }
        };
    }

    @Override
    public int getIndex( char x ) {
        // before the binary search, we optimize for frequent cases
        if ( ( size == 0 ) || ( getKey( size - 1 ) == x ) ) {
            return size - 1;
        }

        // no luck we have to go through the list
        return binarySearch( 0, size, x );
    }

    private int binarySearch( int begin, int end, char key ) {
        return hybridUnsignedBinarySearch( this::getKey, begin, end, key );
    }

    @Override
    public char getKeyAtIndex( int i ) {
        return getKey( i );
    }

    @Override
    public boolean hasRunCompression() {
        throw new RuntimeException();
    }

    @Override
    public void serialize( ByteBuffer buffer ) {
        throw new RuntimeException();
    }

    @Override
    public void serialize( DataOutput out ) {
        throw new RuntimeException();
    }

    @Override
    public int serializedSizeInBytes() {
        // Counts only the containers' own serialized sizes, with no bytes for keys or counts.
        int size=0;

        MappeableContainerPointer cp=getContainerPointer();

        while ( cp.hasContainer() ) {
            MappeableContainer container=cp.getContainer();

            if ( container != null ) {
                size+=container.serializedSizeInBytes();
            }

            cp.advance();
        }

        return size;
    }

    public int serializedSizeInBytesForStats() {
        int size=0;

        // Sums the subclass's per-index stats figure over every index, rather than asking each
        // container through a pointer.
        for ( int i=0; i < this.size; i++ ) {
            size+=getSerializedSizeInBytesAtIndexForStats( i );
        }

        return size;
    }

    @Override
    public int first() {
        // Rebuilds a 32-bit value as key << 16 | low bits; this assumes at least one entry.
        return ( getKey( 0 ) << 16 ) | getContainerAtIndex( 0 ).first();
    }

    @Override
    public int last() {
        return ( getKey( size - 1 ) << 16 ) | getContainerAtIndex( size - 1 ).last();
    }

    /**
     * As signed ints, the keys from 0x8000 (the negative values) come first.
     */
    @Override
    public int firstSigned() {
        // Finds the first key >= 0x8000, i.e. the first negative high half. E.g. keys [0x0001,
        // 0x8002] give index 1 and a negative result. If no key is negative, the smallest signed
        // value is at index 0.
        int index=advanceUntil( (char)( 1 << 15 ), -1 );
        if ( index == size ) {
            index=0;
        }
        return ( getKey( index ) << 16 ) | getContainerAtIndex( index ).first();
    }

    @Override
    public int lastSigned() {
        // The entry just before the first negative key holds the largest non-negative value. A
        // result of -1 means every key is negative, so the largest signed value sits under the
        // last key.
        int index=advanceUntil( (char)( 1 << 15 ), -1 ) - 1;
        if ( index == -1 ) {
            index=size - 1;
        }
        return ( getKey( index ) << 16 ) | getContainerAtIndex( index ).last();
    }

    @Override
    public int size() {
        return size;
    }

    public abstract long sizeOf();

    /**
     * Returns the index of k in [begin, end), or -(insertion point)-1 when k is absent. Keys widen
     * from char to int, so the comparisons are unsigned.
     */
    private static int hybridUnsignedBinarySearch( CharBufferGetter array, int begin, int end, char k ) {
        // Fast path for a k above the last key, which inserts at end: e.g. end=5 returns -6.
        if ( ( end > 0 ) && ( array.get( end - 1 ) < k ) ) {
            return -end - 1;
        }

        int ikey=k;
        int low=begin;
        int high=end - 1;

        // Halves the range while it spans more than 32 entries; once the loop exits, at most 32
        // entries remain and they are scanned linearly.
        while ( low + 32 <= high ) {
            final int middleIndex=( low + high ) >>> 1;
            final int middleValue=array.get( middleIndex );

            if ( middleValue < ikey ) {
                low=middleIndex + 1;
            } else if ( middleValue > ikey ) {
                high=middleIndex - 1;
            } else {
                return middleIndex;
            }
        }

        int x=low;

        for ( ; x <= high; ++x ) {
            final int val=array.get( x );

            if ( val >= ikey ) {
                if ( val == ikey ) {
                    return x;
                }

                break;
            }
        }

        // The scan either stopped at the first larger key or ran past high, so x is the insertion
        // point in both cases.
        return -( x + 1 );
    }

    @FunctionalInterface
    protected interface CharBufferGetter {
        char get( int index );
    }
}
