/*
 * Reference used by the default eviction policy: it adds a hit counter and a last-access time,
 * which drive its ordering, and an estimate of its own memory footprint. Both counters start at -1
 * until the policy records the first access, and go back to -1 on removal.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.common.system.CdRamUsageEstimator;

import java.text.SimpleDateFormat;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public class OlapResultDefaultStoreReference extends OlapResultStoreReference {
    /**
     * Shallow size of one instance, measured once on the first construction and reused; -1 means
     * not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final long sizeOf;
    private int hit;
    private long lastUsed;

    public OlapResultDefaultStoreReference(@Nullable OlapResultStoreInformation info, @Nullable LocalDate today, OlapResultStoreReferenceKey resultKey, int decompressedSize, int size, int[] chunks) {
        this(info, today, resultKey, decompressedSize, size, chunks, -1, -1);
    }

    public OlapResultDefaultStoreReference(@Nullable OlapResultStoreInformation info, @Nullable LocalDate today, OlapResultStoreReferenceKey resultKey, int decompressedSize, int size, int[] chunks, int hit, long lastUsed) {
        super(info, today, resultKey, decompressedSize, size, chunks);
        this.hit = hit;
        this.lastUsed = lastUsed;
        // Footprint is the cached shallow size plus the key, the chunk offset array and the
        // optional info, for example 32 + 48 + 24 + 0 = 104 bytes with no info.
        long sizeOf = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        sizeOf += resultKey != null ? resultKey.sizeOf() : 0;
        sizeOf += CdRamUsageEstimator.sizeOf(chunks);
        sizeOf += info != null ? info.sizeOf() : 0;
        this.sizeOf = sizeOf;
    }

    @Override public long sizeOf() { return sizeOf; }

    public int getHit() { return hit; }

    public long getLastUsed() { return lastUsed; }

    public void recordAccess() {
        lastUsed = System.currentTimeMillis();
        hit++;
    }

    /**
     * Resetting to -1 makes toString print n/a for a removed reference.
     */
    @Override public void recordRemoval() {
        super.recordRemoval();
        hit = -1;
        lastUsed = -1;
    }

    @Override public String toString() {
        // Formats the last access as a 12-hour clock time with milliseconds.
        return lastUsed == -1 ? "n/a" : new SimpleDateFormat("hh:mm:ss S").format(lastUsed);
    }
}
