package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.LongBuffer;

import org.roaringbitmap.CharIterator;
import org.roaringbitmap.buffer.MappeableArrayContainer;
import org.roaringbitmap.buffer.MappeableBitmapContainer;
import org.roaringbitmap.buffer.MappeableContainer;
import org.roaringbitmap.buffer.MappeableRunContainer;

/**
 * Stores roaring containers as their content alone, little-endian, through the library's public
 * API: an array container as its values, a bitmap container as its 1024 words, a run container
 * as its run count followed by (start, length - 1) pairs. A container read back wraps the given
 * buffer without copying it.
 */
public abstract class N_MappeableContainers {
    private N_MappeableContainers() {
    }

    /**
     * For example, an array container of 10 values takes 20 bytes and a run container of 3 runs
     * takes 2 + 3 * 4 = 14 bytes. A bitmap container always takes 8192 bytes.
     */
    public static int getArraySizeInBytes(MappeableContainer container) {
        switch (Type.of(container)) {
            case ARRAY:
                return 2 * container.getCardinality();
            case BITMAP:
                return 8 * 1024;
            default:
                // 2 bytes for the run count, then 4 bytes per (start, length - 1) pair.
                return 2 + 4 * ((MappeableRunContainer) container).numberOfRuns();
        }
    }

    /**
     * Writes getArraySizeInBytes bytes at the position of the buffer, in the buffer's byte order.
     */
    public static void writeArray(MappeableContainer container, ByteBuffer buffer) {
        switch (Type.of(container)) {
            case ARRAY: {
                CharIterator values = container.getCharIterator();
                while (values.hasNext()) {
                    buffer.putChar(values.next());
                }
                break;
            }
            case BITMAP: {
                for (long word : ((MappeableBitmapContainer) container).toLongArray()) {
                    buffer.putLong(word);
                }
                break;
            }
            default: {
                MappeableRunContainer run = (MappeableRunContainer) container;
                int runs = run.numberOfRuns();
                // A container spans 65536 values, so it holds at most 32768 runs, and the count
                // fits in a char.
                buffer.putChar((char) runs);
                for (int ii = 0; ii < runs; ii++) {
                    buffer.putChar(run.getValue(ii));
                    // getLength is the run length minus one, so a single value is stored as length
                    // 0.
                    buffer.putChar(run.getLength(ii));
                }
                break;
            }
        }
    }

    /**
     * Reads the container of the given type ordinal from the remaining bytes of the
     * little-endian buffer.
     */
    public static MappeableContainer build(int ordinal, ByteBuffer buffer) {
        // slice() starts at the buffer's position but comes back big-endian, so the order is set
        // again.
        ByteBuffer content = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        // An ordinal outside the constants throws ArrayIndexOutOfBoundsException.
        switch (Type.values()[ordinal]) {
            case ARRAY: {
                CharBuffer values = content.asCharBuffer();
                // The cardinality is taken from the chars left, so the buffer must end where the
                // container ends.
                return new MappeableArrayContainer(values, values.remaining());
            }
            case BITMAP: {
                LongBuffer words = content.asLongBuffer();
                int cardinality = 0;
                // The bitmap is stored without its cardinality, so it is recounted from the words.
                for (int ii = 0; ii < words.limit(); ii++) {
                    cardinality += Long.bitCount(words.get(ii));
                }
                return new MappeableBitmapContainer(words, cardinality);
            }
            default: {
                // getChar reads the count unsigned, as it was written.
                int runs = content.getChar(0);
                content.position(2);
                // A second slice makes the pairs start at index 0, past the 2-byte count, and it
                // needs its byte order set again.
                CharBuffer pairs = content.slice().order(ByteOrder.LITTLE_ENDIAN).asCharBuffer();
                return new MappeableRunContainer(pairs, runs);
            }
        }
    }

    /**
     * The RAM used by the container: the object and its content.
     */
    public static long sizeOf(MappeableContainer container) {
        return CdRamUsageEstimator.shallowSizeOf(container) + container.getSizeInBytes();
    }
}
