/*
 * Fills a paginated list lazily from one source iterator as readers ask for positions, and shares
 * the list under a lock on it. When the source returns null, a read-only cache over the same list
 * is published in done, and asReadOnly hands that out from then on. Once the size limit is passed,
 * every later fill request fails.
 */
package rallemex.iccube.collection.olapiterator.cache;

import rallemex.common.collection.CdPaginatedList;
import rallemex.iccube.collection.OlapIterator;

import java.util.List;

import org.jetbrains.annotations.Nullable;

class OlapIteratorReadWriteCache<T> implements IOlapIteratorCache<T>
{
  private final int maxCacheSize;
  private final List<T> cache;
  private final OlapIterator<T> underlying;
  private boolean sizeExceeded = false;
  @Nullable
  private volatile OlapIteratorReadOnlyCache<T> done = null;

  public OlapIteratorReadWriteCache(OlapIterator<T> underlying, int maxCacheSize) 
  {
    this.maxCacheSize = maxCacheSize;
    this.underlying = underlying;
    // Rewinds the source so that list position 0 holds its first item.
    this.underlying.reset();
    this.cache = new CdPaginatedList<>(16384);
  }

  @Override
  public boolean isCrossjoin()
  {
    return this.underlying.isMembersCrossjoin();
  }

  @Override
  public IOlapIteratorCache<T> asReadOnly()
  {
    synchronized (cache) {
      return this.done != null ? this.done : this;
    }
  }

  private void ensureCachedItem(int pos) throws OlapIteratorCacheMaxSizeException
  {
    // Lock-free fast path once the source is exhausted; done is volatile, so the published
    // read-only cache is seen by every thread.
    if (done != null) return;
    synchronized (cache) {
      // -- power the executing function to not more call a cached iterator
      if (sizeExceeded) {
        throw new OlapIteratorCacheMaxSizeException();
      }
      while (pos >= cache.size()) {
        T item = this.underlying.next();
        if (item == null) {
          this.done = new OlapIteratorReadOnlyCache<T>(cache, this.underlying.isMembersCrossjoin());
          break;
        }
        // Example: with maxCacheSize 3 and three items cached, a fourth source item sets
        // sizeExceeded and is dropped, so this and all later callers get the exception; -1 means
        // no limit.
        if (maxCacheSize != -1 && cache.size() >= maxCacheSize) {
          sizeExceeded = true;
          throw new OlapIteratorCacheMaxSizeException();
        }
        cache.add(item);
      }
    }
  }

  @Override
  @Nullable
  public T nextCachedItem(int pos) throws OlapIteratorCacheMaxSizeException
  {
    ensureCachedItem(pos);
    if (done != null) return done.nextCachedItem(pos);
    synchronized (cache) {
      if (pos < cache.size()) {
        return cache.get(pos);
      }
      return null;
    }
  }

  @Override
  public OlapIterator<T> newUnderlyingInstance()
  { 
    return underlying.newInstance();
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}
