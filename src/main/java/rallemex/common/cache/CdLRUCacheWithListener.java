/*
 * Decorator that counts usage around another cache and reports the counts to a listener when
 * processing completes. Storage calls pass straight through; get and getPrev count their results
 * on the way out, and nil only counts. The four counters belong to this wrapper alone, and the
 * wrapped cache is cleared after each report.
 */
package rallemex.common.cache;

import org.jetbrains.annotations.Nullable;

class CdLRUCacheWithListener<KEY, VALUE> implements CdLRUCacheI<KEY, VALUE> {
    private final CdLRUCacheListener listener;
    private final CdLRUCacheI<KEY, VALUE> cache;
    private long nil;
    private long prevHit;
    private long hit;
    private long miss;

    public CdLRUCacheWithListener(final CdLRUCacheListener listener, final CdLRUCacheI<KEY, VALUE> cache) {
        this.listener = listener;
        this.cache = cache;
    }

    @Override
    public String getTypeInfo() {
        return cache.getTypeInfo();
    }

    @Override
    public void nil() {
        nil++;
    }

    @Override
    public void put(final KEY key, final VALUE value) {
        cache.put(key, value);
    }

    @Override
    @Nullable
    public VALUE get(final KEY key) {
        final VALUE value = cache.get(key);
        // A stored null cannot be told apart from an absent key, so both count as misses.
        if(value != null) {
            hit++;
        }
        else {
            miss++;
        }
        return value;
    }

    @Override
    public void putPrev(final KEY key, final VALUE value) {
        cache.putPrev(key, value);
    }

    @Override
    @Nullable
    public VALUE getPrev(final KEY key) {
        final VALUE value = cache.getPrev(key);
        // Only hits are counted here; a null from the previous-value slot is not recorded as a
        // miss.
        if(value != null) {
            prevHit++;
        }
        return value;
    }

    @Override
    public void onProcessingCompleted() {
        // Counters are reset after reporting, so each completion reports only the counts since
        // the previous one.
        listener.onNil(nil);
        listener.onPrevHit(prevHit);
        listener.onHit(hit);
        listener.onMiss(miss);
        nil = 0;
        prevHit = 0;
        hit = 0;
        miss = 0;

        cache.onProcessingCompleted();
    }

    @Override
    public String toString() {
        return "listening(" + cache.toString() + ")";
    }
}
