package rallemex.iccube.cluster.node.facts.sparse;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.system.CdRamUsageEstimator;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Open hash map from int keys to objects that can estimate the RAM it uses.
 */
public class N_IntObjectHashMap<V> extends Int2ObjectOpenHashMap<V> {

    /**
     * The map and its key and value arrays; with values, also the values this map knows how to
     * measure (nested maps, int lists and arrays), any other value counting for its shallow size.
     */
    public long sizeOf(boolean withValues) {
        long size = CdRamUsageEstimator.shallowSizeOf(this);
        // key and value are the backing arrays. The keys are counted in full, the values only as
        // the array of references.
        size += CdRamUsageEstimator.sizeOf(key);
        size += CdRamUsageEstimator.shallowSizeOf(value);
        if (withValues) {
            for (V v : values()) {
                // A nested map counts its own values too, as deep as the maps nest.
                if (v instanceof N_IntObjectHashMap<?> map) {
                    size += map.sizeOf(true);
                } else if (v instanceof CdPaginatedIntList list) {
                    size += list.sizeOf();
                } else if (v instanceof int[] ints) {
                    size += CdRamUsageEstimator.sizeOf(ints);
                } else {
                    size += CdRamUsageEstimator.shallowSizeOf(v);
                }
            }
        }
        return size;
    }
}
