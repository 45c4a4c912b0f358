/*
 * Lock-guarded map that stamps each value with the current time when it is stored. get does not
 * check age, so an entry past its lifespan can still be read until the next put evicts it. size
 * reads the map without taking the lock.
 */
package rallemex.common.cache;

import rallemex.common.collection.CdPair;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

/**
 * Map whose entries have a lifespan. Expired entries are
 * removed from the map on each {@code put()}.
 */
public class CdSoylentGreenMap<KEY, VALUE> {
    private final HashMap<KEY, CdPair<VALUE, LocalDateTime>> cache = new HashMap<>();
    private final int lifespan;
    private final Object LOCK = new Object();

    CdSoylentGreenMap(final int lifespanSeconds) {
        lifespan = lifespanSeconds;
    }

    public static <KEY, VALUE> CdSoylentGreenMap<KEY, VALUE> createMinutes(final int minutes) {
        return new CdSoylentGreenMap<>(minutes * 60);
    }

    @Nullable
    public VALUE get(final KEY key) {
        CdPair<VALUE, LocalDateTime> pair;
        synchronized (LOCK) {
            pair = cache.get(key);
        }
        return value(pair);
    }

    /**
     * @return previous value
     */
    public VALUE put(final KEY key, final VALUE value) {
        final LocalDateTime now = LocalDateTime.now();

        CdPair<VALUE, LocalDateTime> pair;
        synchronized (LOCK) {
            // Age must be strictly greater than the lifespan: with createMinutes(1), an entry
            // stored 60 seconds ago survives and one 61 seconds old is dropped. Eviction runs
            // before storing, so an expired old value under the same key makes put return null
            // rather than that value.
            cache.entrySet().removeIf(e -> Seconds.secondsBetween(e.getValue().snd, now).getSeconds() > lifespan);
            pair = cache.put(key, new CdPair<>(value, now));
        }

        return value(pair);
    }

    public void remove(final KEY key) {
        synchronized (LOCK) {
            cache.remove(key);
        }
    }

    public int size() {
        return cache.size();
    }

    @Nullable
    private VALUE value(final CdPair<VALUE, LocalDateTime> pair) {
        return pair == null ? null : pair.fst;
    }
}
