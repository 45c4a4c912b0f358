/*
 * Maps int keys to mutable roaring containers for one hierarchy, reusing fastutil's open hash map
 * as storage. sizeOf estimates memory as the map's own shallow size plus its backing arrays, plus
 * the reported size of each container. trimWithoutIncrementalLoad shrinks the backing arrays and
 * drops the map's cached key, value and entry views.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableLong;

public class N_FactPageMutableContainerHolder extends Int2ObjectOpenHashMap<N_RoaringMappableContainer> {
    /**
     * Static and shared by all instances, -1 meaning not yet measured; it is filled on the first
     * sizeOf call and reused afterwards.
     */
    private static long SHALLOW_SIZE_OF = -1;
    private final int hierarchyIndex;

    public N_FactPageMutableContainerHolder(int hierarchyIndex) {
        this.hierarchyIndex = hierarchyIndex;
    }

    public int getHierarchyIndex() {
        return hierarchyIndex;
    }

    public long sizeOf() {
        MutableLong size = new MutableLong(SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)));
        // value is the map's backing value array, counted shallowly because each container's size
        // is added separately below.
        size.addAndGet(CdRamUsageEstimator.shallowSizeOf(value));
        values().forEach(value -> size.addAndGet(value.sizeOf()));
        // Iterating through values() stores a view in the map's values field, which is cleared
        // again so it is not kept after sizing.
        values = null;
        // The key array is measured fully, since its int slots are the keys themselves.
        size.addAndGet(CdRamUsageEstimator.sizeOf(key));
        size.addAndGet(CdRamUsageEstimator.shallowSizeOf(entries));
        size.addAndGet(CdRamUsageEstimator.shallowSizeOf(keys));
        size.addAndGet(CdRamUsageEstimator.shallowSizeOf(values));
        return size.longValue();
    }

    public void trimWithoutIncrementalLoad() {
        // trim shrinks the backing arrays to fit the current entries, and the cached views are
        // then discarded.
        trim();
        entries = null;
        keys = null;
        values = null;
    }

    public void forEachValue(Consumer<N_RoaringMappableContainer> action) {
        values().forEach(action);
    }
}
