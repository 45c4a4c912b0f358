/*
 * Serves items by position from a list that was filled beforehand, so several iterators can share
 * it, each keeping its own index. It never falls back to a source iterator.
 */
package rallemex.iccube.collection.olapiterator.cache;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.OlapIterator;

import java.util.List;

class OlapIteratorReadOnlyCache<T> implements IOlapIteratorCache<T> 
{
  private final List<T> cache;
  private final int cacheSize;
  private final boolean crossjoin;
  
  public OlapIteratorReadOnlyCache(List<T> cache, boolean crossjoin) {
      this.cache = cache;
      // The size is read once, so a position at or past it yields null, which readers take as the
      // end.
      this.cacheSize  = cache.size();
      this.crossjoin = crossjoin;
  }

  @Override
  public boolean isCrossjoin() 
  { return this.crossjoin; }

  @Override
  public OlapIteratorReadOnlyCache<T> asReadOnly() 
  { return this; }

  @Override
  public T nextCachedItem(int pos) 
  {
    if (pos < cacheSize) {
      return this.cache.get(pos);
    }
    return null;
  }

  @Override
  public OlapIterator<T> newUnderlyingInstance() {
    throw new CdShouldNotBeHereProgrammingException("internal error : unexpected iterator usage");
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }
}
