package rallemex.common.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the cache that will support extensive
 * operations on typical number of items by using plain
 * {@code java.util.HashMap} then when number of keys will
 * reach some amount it will use wrapped {@code java.util.LinkedHashMap}
 * to eliminate the least used elements from the cache.
 * @param <KEY> key type
 * @param <VALUE> value type
 */
class CdLRUCacheWithoutLRU<KEY, VALUE> implements CdLRUCacheI<KEY, VALUE> {
    private final int lruMaxSize;
    private final int expectedMaxSize;

    private Map<KEY, VALUE> cache;
    @Nullable
    private KEY prevValueKey;
    @Nullable
    private VALUE prevValue;
    private boolean lru;


    public CdLRUCacheWithoutLRU(final int lruMaxSize, final int expectedMaxSize) {
        this.lruMaxSize = lruMaxSize;
        this.expectedMaxSize = expectedMaxSize;

        this.cache = new HashMap<KEY, VALUE>();
    }

    @Override
    public String getTypeInfo() {
        if(lru) {
            return "LRU:" + lruMaxSize + "(*)";
        }
        else {
            return "MAP:" + expectedMaxSize;
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void nil() {
    }

    @Override
    public void put(final KEY key, final VALUE value) {
        cache.put(key, value);

        // Switches once, when size exceeds both thresholds. The new LRU map is filled from the
        // existing entries, keeping up to lruMaxSize of them. Example: with lruMaxSize 100 and expectedMaxSize 500, the
        // 501st key triggers the switch.
        if(!lru && cache.size() > expectedMaxSize && cache.size() > lruMaxSize) {
            @SuppressWarnings("Convert2Diamond")
            final Map<KEY, VALUE> map = new LinkedHashMap<KEY, VALUE>(16, 0.75f, true){
                @Override
                protected boolean removeEldestEntry(final Map.Entry<KEY, VALUE> eldest) {
                    return size() > lruMaxSize;
                }
            };
            map.putAll(cache);
            map.put(key, value);
            cache = map;
            // There is no switch back to a HashMap; clear() keeps the LRU map in place.
            lru = true;
        }
    }

    @Override
    @Nullable
    public VALUE get(final KEY key) {
        return cache.get(key);
    }

    @Override
    public void putPrev(final KEY key, final VALUE value) {
        prevValueKey = key;
        prevValue = value;
    }

    @Override
    @Nullable
    public VALUE getPrev(final KEY key) {
        if(key.equals(prevValueKey)) {
            return prevValue;
        }
        else {
            return null;
        }
    }

    @Override
    public void onProcessingCompleted() {
        prevValueKey = null;
        prevValue = null;

        // Clears the entries but leaves the lru mode as it is.
        cache.clear();
    }

    @Override
    public String toString() {
        return getTypeInfo();
    }
}
