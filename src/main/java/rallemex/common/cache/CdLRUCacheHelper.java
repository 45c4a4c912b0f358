/*
 * Factory that picks the cache implementation: create gives the fixed-size LRU cache, and
 * createWithoutLRU gives a plain map that switches to LRU once it grows past both sizes. Either
 * cache is wrapped in a counting decorator when a listener is supplied, and with a null listener
 * the bare cache is returned.
 */
package rallemex.common.cache;

import org.jetbrains.annotations.Nullable;

public abstract class CdLRUCacheHelper {

	public static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> create (final int maxSize) {
		return create(false, maxSize, null);
	}

	public static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> create (final boolean withLT, final int maxSize, @Nullable final CdLRUCacheListener listener) {
		final CdLRUCacheI<KEY, VALUE> cache = new CdLRUCache<>(maxSize);
		if(listener == null) {
			return cache;
		}
		return new CdLRUCacheWithListener<>(listener, cache);
	}

	public static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> createWithoutLRU (final boolean withLT, final int lruMaxSize, final int expectedMaxSize, @Nullable final CdLRUCacheListener listener) {
		final CdLRUCacheI<KEY, VALUE> cache = new CdLRUCacheWithoutLRU<>(lruMaxSize, expectedMaxSize);
		if(listener == null) {
			return cache;
		}
		return new CdLRUCacheWithListener<>(listener, cache);
	}
}
