package rallemex.iccube.collection.olapiterator.cache;

import rallemex.iccube.collection.OlapIterator;

import org.jetbrains.annotations.Nullable;

/**
 * The cache interface.
 */
interface IOlapIteratorCache<T> 
{
  /**
   * True when the cached items come from a members crossjoin.
   */
  boolean isCrossjoin();

  // don't return null
  IOlapIteratorCache<T> asReadOnly();

  // return null if not available
  @Nullable
  T nextCachedItem(int pos) throws OlapIteratorCacheMaxSizeException;

  /**
   * Only a read-write cache can hand out a fresh source iterator; read-only caches refuse.
   */
  OlapIterator<T> newUnderlyingInstance();

  boolean isReadOnly();
}
