/*
 * Keeps every live result reference in a set ordered from first to evict to last, and answers
 * eviction requests with its head. Each access re-sorts the reference by taking it out, stamping
 * it and putting it back. Adding, accessing and removing all demand that the set agree with the
 * caller: an unknown or duplicated reference raises a programming exception rather than being
 * ignored.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.MathX;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public class OlapResultDefaultStoreEvictionPolicy implements IOlapResultStoreEvictionPolicy {
    /**
     * Ordered by MyComparator, so the first element has the fewest hits and, on a tie, the oldest
     * access time.
     */
    private final SortedSet<OlapResultDefaultStoreReference> references = new TreeSet<OlapResultDefaultStoreReference>(new MyComparator());

    @Override public boolean isEmpty() { return references.isEmpty(); }

    /**
     * Returns null on an empty set instead of letting first() throw.
     */
    @Override public OlapResultStoreReference getReferenceToDelete() { return !references.isEmpty() ? references.first() : null; }

    @Override public OlapResultStoreReference createAndAddReference(@Nullable OlapResultStoreInformation info, @Nullable LocalDate today, OlapResultStoreReferenceKey resultKey, int decompressedSize, int size, int[] chunks) {
        return addReference(new OlapResultDefaultStoreReference(info, today, resultKey, decompressedSize, size, chunks));
    }

    /**
     * Restores a reference with a known hit count, but addReference still calls recordAccess, so
     * the stored hit becomes hit + 1 and lastUsed is replaced by the current time.
     */
    public OlapResultStoreReference createAndAddReference(OlapResultStoreReferenceKey resultKey, @Nullable LocalDate today, int decompressedSize, int size, int[] chunks, int hit, long lastUsed) {
        return addReference(new OlapResultDefaultStoreReference(null, today, resultKey, decompressedSize, size, chunks, hit, lastUsed));
    }

    private OlapResultStoreReference addReference(OlapResultDefaultStoreReference storeReference) {
        // Stamping happens before insertion so the reference is sorted by its final hit and
        // lastUsed; a reference from the short constructor goes from hit -1 to 0 here.
        storeReference.recordAccess();
        if (!references.add(storeReference)) {
            throw new CdProgrammingException("internal error: unexpected duplicated store reference");
        }
        return storeReference;
    }

    @Override public void recordReferenceAccess(OlapResultStoreReference reference) {
        OlapResultDefaultStoreReference storeReference = (OlapResultDefaultStoreReference)reference;
        // The reference must leave the tree before its hit and lastUsed change: the tree is sorted
        // on those fields, and mutating them in place would leave it unable to find or remove the
        // entry later.
        if (!references.remove(storeReference)) {
            throw new CdProgrammingException("internal error: missing store reference");
        }
        storeReference.recordAccess();
        if (!references.add(storeReference)) {
            throw new CdProgrammingException("internal error: unexpected duplicated store reference");
        }
    }

    @Override public void recordReferenceRemoval(OlapResultStoreReference reference) {
        OlapResultDefaultStoreReference storeReference = (OlapResultDefaultStoreReference)reference;
        // Only removes the reference from the ordering; releasing its chunks and marking it
        // removed are left to the caller.
        if (!references.remove(storeReference)) {
            throw new CdProgrammingException("internal error: unexpected store reference usage");
        }
    }

    /**
     * Never reports two distinct references as equal, so the TreeSet keeps them all. Example: hit
     * 1 at time 1000 sorts before hit 2 at time 500, and with both at hit 1 the one used at 500
     * comes first.
     */
    static class MyComparator implements Comparator<OlapResultDefaultStoreReference> {
        @Override public int compare(OlapResultDefaultStoreReference o1, OlapResultDefaultStoreReference o2) {
            if (o1 == o2) {
                return 0;
            }
            // recently used and frequently used have the priority so the lower the priority, the closest to be deleted
            int hitCmp = MathX.compare(o1.getHit(), o2.getHit());
            if (hitCmp != 0) {
                return hitCmp;
            }
            // Reduced to a sign so the long difference is never cast down to an int.
            long lastUsedDiff = o1.getLastUsed() - o2.getLastUsed();
            if (lastUsedDiff != 0) {
                return lastUsedDiff < 0 ? -1 : 1;
            }
            int sizeCmp = MathX.compare(o1.getSize(), o2.getSize());
            if (sizeCmp != 0) {
                return sizeCmp;
            }
            int[] chunks1 = o1.getChunks();
            int[] chunks2 = o2.getChunks();
            // Chunk arrays are the last tie-breaker, so a reference without them cannot be
            // ordered.
            if (chunks1 == null || chunks2 == null) {
                throw new CdProgrammingException("internal error: inconsistent store reference");
            }
            int chunkCountCmp = MathX.compare(chunks1.length, chunks2.length);
            if (chunkCountCmp != 0) {
                return chunkCountCmp;
            }
            for (int ii = 0; ii < chunks1.length; ii++) {
                int chunkCmp = MathX.compare(chunks1[ii], chunks2[ii]);
                if (chunkCmp != 0) {
                    return chunkCmp;
                }
            }
            // Reached only when two different references have equal hits, times, sizes and
            // identical chunk offsets; the store hands each chunk to one live result at a time, so
            // this counts as corrupted state.
            throw new CdProgrammingException("internal error: inconsistent store reference");
        }
    }
}
