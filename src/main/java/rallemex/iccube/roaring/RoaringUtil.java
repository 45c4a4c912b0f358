/*
 * Walks the intersection of several Roaring bitmaps and passes each shared value to a predicate
 * that can stop the walk early. apply round-robins over one iterator per bitmap, advancing each to
 * the current candidate. isAndEmpty uses a predicate that stops at the first shared value, so it
 * returns true only when the intersection is empty.
 */
package rallemex.iccube.roaring;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.ImmutableBitmapDataProvider;
import org.roaringbitmap.PeekableIntIterator;

public class RoaringUtil {

    public static boolean isAndEmpty(ImmutableBitmapDataProvider... bitmaps) {
        return apply(bitmaps, value -> {
            return false;
        });
    }

    public static boolean apply(@Nullable ImmutableBitmapDataProvider[] bitmaps, IntPredicate callback) {
        if (bitmaps == null || bitmaps.length == 0) {
            return true;
        }

        if (bitmaps.length == 1) {
            PeekableIntIterator iter = bitmaps[0].getIntIterator();
            while (iter.hasNext()) {
                if (!callback.test(iter.next())) {
                    return false;
                }
            }
            return true;
        }
        PeekableIntIterator[] iters = new PeekableIntIterator[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            iters[i] = bitmaps[i].getIntIterator();
        }
        int i = 0;
        int currentI = -1;
        int currentBit = 0;
        final int lengthMinusOne = iters.length - 1;
        // A larger value becomes the candidate and records which iterator set it. The candidate is
        // confirmed when the ring reaches the iterator just before that setter and it yields the
        // same value. For example, with {1,3,5} and {3,5} the walk confirms 3 and then 5. The walk
        // ends as soon as any iterator runs out.
        for (;;) {
            PeekableIntIterator iter = iters[i];
            iter.advanceIfNeeded(currentBit);
            if (!iter.hasNext()) {
                break;
            }
            int next = iter.next();
            int nextI = i >= lengthMinusOne ? 0 : (i + 1);
            if (next > currentBit || currentI < 0) {
                currentBit = next;
                currentI = i;
            } else if (nextI == currentI) {
                // every other bitmap matched the current bit
                if (!callback.test(currentBit)) {
                    return false;
                }
            }
            i = nextI;
        }
        return true;
    }

    @FunctionalInterface
    public interface IntPredicate {
        boolean test(int value);
    }
}
