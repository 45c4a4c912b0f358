/*
 * Bounded cache backed by an access-ordered LinkedHashMap that drops its least recently used entry
 * once its size exceeds maxSize. A separate single slot holds the last value stored with putPrev,
 * and onProcessingCompleted empties both the map and the slot.
 */
package rallemex.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

class CdLRUCache<KEY, VALUE> implements CdLRUCacheI<KEY, VALUE> {
    private final int maxSize;
    @Nullable
    private KEY prevValueKey;
    private final Map<KEY, VALUE> cache;
    @Nullable
    private VALUE prevValue;

    public CdLRUCache(final int maxSize) {
        // The true flag gives access order, so get moves a key to the youngest end. Example with
        // maxSize 2: put a, put b, get a, put c evicts b.
        cache = new LinkedHashMap<KEY, VALUE>(16, 0.75f, true){
            @Override
            protected boolean removeEldestEntry(final Map.Entry<KEY, VALUE> eldest) {
                return size() > maxSize;
            }
        };
        this.maxSize = maxSize;
    }

    @Override
    public String getTypeInfo() {
        return "LRU:" + maxSize;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void nil() {
    }

    @Override
    public void put(final KEY key, final VALUE value) {
        cache.put(key, value);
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
        // Only a key equal to the one stored by putPrev matches; the slot holds one entry, so each
        // putPrev replaces the last.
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

        cache.clear();
    }

    @Override
    public String toString() {
        return getTypeInfo();
    }
}
