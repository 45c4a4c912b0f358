/*
 * Computes the intersection of compressed bitmaps one 16-bit key chunk at a time and streams the
 * shared values to an OlapBitmapCallback as single points, 64-bit words or ranges, depending on
 * the container type. The many-bitmap path sorts the inputs, walks the smallest one's keys and
 * advances a cursor in every other bitmap, intersecting containers only where all keys match.
 * QuickForCjNonEmpty instead indexes one bitmap's containers by key so that another bitmap can be
 * intersected against it with direct lookups. A callback whose stopsAllways() is true only wants
 * to know whether any value is shared, so every path then returns at the first non-empty container
 * intersection.
 */
package org.roaringbitmap.buffer;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

import java.nio.CharBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Fast algorithms to aggregate many bitmaps.
 */
public abstract class RoaringBufferFastAggregation {

    /**
     * A private constructor on an abstract class leaves only the static members and the static
     * nested class usable.
     */
    private RoaringBufferFastAggregation() {
    }

    /**
     * @param bitmaps bitmaps
     * @return true if their intersection is not empty
     */
    public static boolean applyAnd(ImmutableRoaringBitmap[] bitmaps, OlapBitmapCallback stoppableCallback) {
        // A callback that stops always needs only a yes/no answer, so one or two bitmaps are
        // answered directly without the cursor walk.
        if (stoppableCallback.stopsAllways()) {
            if (bitmaps.length == 2) {
                final boolean intersects = intersects(bitmaps[0], bitmaps[1]);
                return intersects;
            }
            else if (bitmaps.length == 1) {
                return !bitmaps[0].isEmpty();
            }
        }
        // workAndShy returns false only when the callback stopped, so this method returns true in
        // that case and calls onApplied() after a full walk.
        if (workAndShy(bitmaps, stoppableCallback)) {
            stoppableCallback.onApplied();
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Merges the two sorted key lists, skipping ahead with advanceUntil, and returns at the first
     * key whose containers share a value. With keys {1,4} and {2,4}, key 1 is skipped to index 1
     * (key 4), and only the key-4 containers are compared.
     */
    public static boolean intersects(ImmutableRoaringBitmap x1, ImmutableRoaringBitmap x2) {
        final int length1 = x1.highLowContainer.size();
        final int length2 = x2.highLowContainer.size();

        int pos1 = 0;
        int pos2 = 0;

        while (pos1 < length1 && pos2 < length2) {
            final char s1 = x1.highLowContainer.getKeyAtIndex(pos1);
            final char s2 = x2.highLowContainer.getKeyAtIndex(pos2);
            if (s1 == s2) {
                MappeableContainer c1 = x1.highLowContainer.getContainerAtIndex(pos1);
                MappeableContainer c2 = x2.highLowContainer.getContainerAtIndex(pos2);
                if (c1.intersects(c2)) {
                    return true;
                }

                ++pos1;
                ++pos2;
            }
            else if (s1 < s2) {
                pos1 = x1.highLowContainer.advanceUntil(s2, pos1);
            }
            else {
                // s1 > s2
                pos2 = x2.highLowContainer.advanceUntil(s1, pos2);
            }
        }

        return false;
    }

    /**
     * Returns true when the walk ends without a stop, including when there are no bitmaps or the
     * first one given is empty (checked before sorting). It returns false as soon as
     * forEachStopped reports a stop.
     */
    private static boolean workAndShy(ImmutableRoaringBitmap[] bitmaps, OlapBitmapCallback stoppableCallback) {
        if (bitmaps.length == 0 || bitmaps[0].isEmpty()) {
            return true;
        }
        // Sorting by container count makes the outer loop run over the bitmap with the fewest
        // keys; note that it reorders the caller's array.
        Arrays.sort(bitmaps, Comparator.comparingInt(a -> a.highLowContainer.size()));

        final int numBitmaps = bitmaps.length;

        // Remembered cursor per bitmap, so each one is scanned forward only once; index 0 is
        // unused.
        final int[] containersPos = new int[bitmaps.length];

        final PointableRoaringArray firstContainer = bitmaps[0].highLowContainer;

        for (int firstI = 0; firstI < firstContainer.size(); firstI++) {
            char currentKey = firstContainer.getKeyAtIndex(firstI);

            boolean andOnContainer = true;
            for (int j = 1; j < numBitmaps; ++j) {
                final PointableRoaringArray containerJ = bitmaps[j].highLowContainer;
                // Starts one before the remembered position so that this position itself is still
                // examined; on the first pass the cursor is 0, so the search starts at index 0.
                final int posJ = containerJ.advanceUntil(currentKey, containersPos[j] - 1);

                // Once any bitmap has no key at or above the current one, no later key can be
                // common to all of them.
                if (posJ == containerJ.size()) {
                    return true;
                }

                containersPos[j] = posJ;
                final char keyJ = containerJ.getKeyAtIndex(posJ);
                if (keyJ == currentKey) {
                    continue;
                }

                // Jumps the first bitmap to its first key at or above keyJ; the decrement below
                // cancels the loop's increment, so the next pass starts exactly there.
                firstI = firstContainer.advanceUntil(keyJ, firstI);
                if (firstI >= firstContainer.size()) {
                    return true;
                }

                andOnContainer = false;
                --firstI;
                break;
            }

            if (andOnContainer) {
                // Cloned because iand may change its receiver in place, and the receiver would
                // otherwise be a container of the first bitmap.
                MappeableContainer c = firstContainer.getContainerAtIndex(firstI).clone();
                for (int i = 1; i < numBitmaps; ++i) {
                    MappeableContainer temp = c.iand(bitmaps[i].highLowContainer.getContainerAtIndex(containersPos[i]));
                    if (temp.isEmpty()) {
                        c = null;
                        break;
                    }
                    // iand may return a different container object, for example after a change of
                    // container type, so the result is kept.
                    if (temp != c) {
                        c = temp;
                    }
                }
                if (c != null) {
                    if (forEachStopped(currentKey, c, stoppableCallback)) {
                        return false;
                    }
                    else {
                        continue;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Visits the values shared by both containers, with highBits as their upper 16 bits; returns
     * true when the callback asked to stop.
     */
    private static boolean intersects(MappeableContainer c1, MappeableContainer c2, OlapBitmapCallback callback, int highBits) {
        final MappeableContainer and = c1.and(c2);
        if (and.isEmpty()) {
            return false;
        }
        // Shifts highBits back down to the 16-bit key that forEachStopped expects; repairAfterLazy
        // is applied because and() may leave its result lazily computed.
        return forEachStopped((char) (highBits >>> 16), and.repairAfterLazy(), callback);
    }

    private static boolean forEachStopped(char key, MappeableContainer container, OlapBitmapCallback stoppableCallback) {
        // For a yes/no callback a non-empty container is itself the answer, and returning true
        // ends the caller's walk.
        if (stoppableCallback.stopsAllways()) {
            return !container.isEmpty();
        }
        // Restores the upper 16 bits: key 3 gives 196608, so an array value of 5 is reported as
        // 196613.
        int high = (key << 16);
        if (container instanceof MappeableBitmapContainer) {
            final MappeableBitmapContainer bitmapContainer = (MappeableBitmapContainer) container;
            return forEachBitmapContainer(stoppableCallback, bitmapContainer, high);
        }
        else if (container instanceof MappeableRunContainer) {
            final MappeableRunContainer runContainer = (MappeableRunContainer) container;
            return forEachRunContainer(stoppableCallback, runContainer, high);
        }
        else if (container instanceof MappeableArrayContainer) {
            final MappeableArrayContainer arrayContainer = (MappeableArrayContainer) container;
            return forEachArrayContainer(stoppableCallback, arrayContainer, high);
        }
        else {
            // Only the three container kinds above are expected; any other class is reported by
            // name.
            throw new CdShouldNotBeHereProgrammingException(container.getClass().getName());
        }
    }

    /**
     * Returns true when onPoint returns false, meaning stop. The direct array loop is taken when
     * the buffer is backed by a plain array.
     */
    private static boolean forEachArrayContainer(OlapBitmapCallback cb, MappeableArrayContainer arrayContainer,
        int high) {
        final CharBuffer content = arrayContainer.content;
        final int cardinality = arrayContainer.cardinality;
        if (BufferUtil.isBackedBySimpleArray(content)) {
            final char[] c = content.array();

            for (int k = 0; k < cardinality; ++k) {
                if (!cb.onPoint(c[k] & 0xFFFF | high)) {
                    return true;
                }
            }
        }
        else {
            for (int k = 0; k < cardinality; ++k) {
                if (!cb.onPoint(content.get(k) & 0xFFFF | high)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each long covers 64 consecutive values, so word x starts at x*64 within the chunk: word 2 of
     * key 1 starts at 65664. Here onBitmap returning true means stop, the opposite of onPoint.
     */
    private static boolean forEachBitmapContainer(OlapBitmapCallback stopCallback, MappeableBitmapContainer bitmapContainer,
        int high) {
        final LongBuffer bitmap = bitmapContainer.bitmap;
        if (BufferUtil.isBackedBySimpleArray(bitmap)) {
            final long[] b = bitmap.array();

            for (int x = 0; x < b.length; ++x) {
                long w = b[x];
                if (stopCallback.onBitmap(stopCallback, (x * 64) | high, w)) {
                    return true;
                }
            }
        }
        else {
            final int l = bitmap.limit();
            for (int x = 0; x < l; ++x) {
                long w = bitmap.get(x);
                if (stopCallback.onBitmap(stopCallback, (x * 64) | high, w)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each run stores a start and a length one less than its size, so end is exclusive: start 10
     * with length 4 covers 10..14 and gives end 15. onRange returning false means stop.
     */
    private static boolean forEachRunContainer(OlapBitmapCallback cb, MappeableRunContainer runContainer, int high) {
        for (int i = 0; i < runContainer.numberOfRuns(); ++i) {
            final int start = high | runContainer.getValue(i);
            final int end = start + runContainer.getLength(i) + 1;
            if (!cb.onRange(start, end)) {
                return true;
            }
        }
        return false;
    }

    public static class QuickForCjNonEmpty {

        private final static boolean CHECK = false;

        /**
         * Smallest key of the indexed bitmap; subtracting it turns a key into a slot index.
         */
        private final int minKey;

        /**
         * Dense table with one slot per key from minKey to maxKey; keys absent from the bitmap
         * leave null slots.
         */
        private final MappeableContainer[] containers;

        /**
         * Needs a non-empty bitmap: with no keys, maxKey stays -1 and minKey stays
         * Integer.MAX_VALUE, so newSize would be negative. Keys 5, 7, 9 give a length-5 table with
         * slots 0, 2 and 4 filled.
         */
        public QuickForCjNonEmpty(ImmutableRoaringBitmap b1) {
            final int size = b1.highLowContainer.size();
            int minKey = Integer.MAX_VALUE;
            int maxKey = -1;
            final char[] keys = new char[size];
            for (int i = 0; i < size; ++i) {
                final char key = keys[i] = b1.highLowContainer.getKeyAtIndex(i);
                if (key > maxKey) {
                    maxKey = key;
                }
                if (key < minKey) {
                    minKey = key;
                }
            }

            this.minKey = minKey;
            final int newSize = maxKey - minKey + 1;

            containers = new MappeableContainer[newSize];
            for (int i = 0; i < size; ++i) {
                final int index = keys[i] - minKey;
                containers[index] = b1.highLowContainer.getContainerAtIndex(i);
            }
        }

        /**
         * Returns false when the callback stopped or, for a yes/no callback, when any value is
         * shared; returns true after all keys of b2 are visited.
         */
        public boolean applyAnd(ImmutableRoaringBitmap b2, OlapBitmapCallback stoppableCallback) {
            for (int index2 = 0; index2 < b2.highLowContainer.size(); ++index2) {
                final char key2 = b2.highLowContainer.getKeyAtIndex(index2);
                final int containerIndex = key2 - minKey;
                final MappeableContainer c1 =
                    (containerIndex < containers.length && containerIndex >= 0) ? containers[containerIndex] : null;
                if (c1 != null) {
                    final MappeableContainer c2 = b2.highLowContainer.getContainerAtIndex(index2);
                    boolean stop;
                    if (stoppableCallback.stopsAllways()) {
                        stop = c1.intersects(c2);
                    }
                    else {
                        // The key is passed shifted into the upper 16 bits; intersects shifts it
                        // back.
                        final int highBits = key2 << 16;
                        stop = intersects(c1, c2, stoppableCallback, highBits);
                    }

                    if (stop) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Compares and() with the values the callback receives for the same two containers, using
         * high bits 0 so that everything lands in the first container of the collecting bitmap. It
         * throws when the and() result holds values the callback never got.
         */
        private static void checkIntersects(MappeableContainer c1, MappeableContainer c2) {
            final MappeableContainer and = c1.and(c2).repairAfterLazy();
            final MutableRoaringBitmap andUsingIntersect = new MutableRoaringBitmap();
            intersects(c1, c2, (startRowId, endRowId) -> {
                andUsingIntersect.add((long) startRowId, (long) endRowId);
                return true;
            }, 0);

            if (!and.isEmpty() && !andUsingIntersect.isEmpty()) {
                final MappeableContainer andNot = and.andNot(andUsingIntersect.getContainerPointer().getContainer());
                if (!andNot.isEmpty()) {
                    throw new RuntimeException();
                }
            }
        }

        /**
         * Same lookup as applyAnd, but it calls forEachStopped directly and runs checkIntersects
         * before each container comparison when CHECK is set.
         */
        public boolean applyAndOld(ImmutableRoaringBitmap b2, OlapBitmapCallback stoppableCallback) {
            for (int index2 = 0; index2 < b2.highLowContainer.size(); ++index2) {
                final char key2 = b2.highLowContainer.getKeyAtIndex(index2);
                final int containerIndex = key2 - minKey;
                final MappeableContainer c1 =
                    (containerIndex < containers.length && containerIndex >= 0) ? containers[containerIndex] : null;
                if (c1 != null) {
                    final MappeableContainer c2 = b2.highLowContainer.getContainerAtIndex(index2);
                    if (stoppableCallback.stopsAllways()) {
                        if (CHECK) {
                            checkIntersects(c1, c2);
                        }

                        if (c1.intersects(c2)) {
                            return false;
                        }
                    }
                    else {
                        MappeableContainer and = c1.and(c2);
                        if (CHECK) {
                            checkIntersects(c1, c2);
                        }

                        if (!and.isEmpty()) {
                            and = and.repairAfterLazy();
                            if (RoaringBufferFastAggregation.forEachStopped(key2, and, stoppableCallback)) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }
    }
}
