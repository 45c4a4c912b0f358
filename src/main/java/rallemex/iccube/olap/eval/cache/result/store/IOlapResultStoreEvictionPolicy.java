/*
 * Decides which stored result to evict: the store registers each new reference, reports accesses
 * and removals, and asks for the next reference to delete whenever it lacks free chunks.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public interface IOlapResultStoreEvictionPolicy {
    boolean isEmpty();

    @Nullable OlapResultStoreReference getReferenceToDelete();

    OlapResultStoreReference createAndAddReference(@Nullable OlapResultStoreInformation info, @Nullable LocalDate today, OlapResultStoreReferenceKey resultKey, int decompressedSize, int size, int[] chunks);

    void recordReferenceAccess(OlapResultStoreReference reference);

    void recordReferenceRemoval(OlapResultStoreReference reference);
}
