package rallemex.iccube.collection.olapiterator.cache;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * This iterator caches in an initial iteration the items to return.
 * Then once an iteration of the underlying iterator is complete, subsequent
 * iterations are then run on the items that were returned.
 * <p>
 * To avoid memory explosions, a maximum number of iterations is configurable (thru MAX_BUFFER_SIZE).
 * If this maximum number is exceeded, then fall back to a pure pass-through iterator, delegating
 * elsewhere.
 */
public class OlapCachingIterator<T> extends OlapBaseIterator<T> 
{
  /**
   * A value of -1 disables the limit. Changing it only affects iterators created afterwards.
   */
  public volatile static int MAX_BUFFER_SIZE = 50000;

  // ---------------------------------------------------------------------------
  // members
  // ---------------------------------------------------------------------------
  // -- super's delegate source info
  @Nullable
  private final OlapTupleDimensionality tupleDimensionality;
  /**
   * Copied from the source once, so these answers stay valid after the cache drops its iterator.
   */
  private final long fastEstimatedSize;
  private final boolean mightHaveCalcMember;
  // -- as soon as cache usage is aborted, sharedIteratorCache is not more used
  @Nullable
  private IOlapIteratorCache<T> sharedIteratorCache;
  // -- position in cached iterator
  private int  sharedIteratorCacheNextItemPos;
  // -- during the first iteration to fill the cache and when size limit is exceeded, an underlying 
  // iterator is used instead of the cache
  @Nullable
  private OlapIterator<T> underlying;

  // ---------------------------------------------------------------------------
  // constructors
  // ---------------------------------------------------------------------------
  public OlapCachingIterator(OlapIterator<T> underlying) 
  {
    this(underlying, MAX_BUFFER_SIZE);
  }

  /**
   * maxCacheSize of -1 means no limit. Creating the read-write cache resets the source iterator.
   */
  protected OlapCachingIterator(OlapIterator<T> underlying, int maxCacheSize)
  {
    // -- for super
    this.tupleDimensionality = underlying.getTupleDimensionality();
    this.fastEstimatedSize = underlying.fastEstimatedSize();
    this.mightHaveCalcMember = underlying.mightHaveCalcMember();
    // -- for cache
    this.sharedIteratorCache = new OlapIteratorReadWriteCache<>(underlying, maxCacheSize);
  }

  /**
   * A copy shares the cache in read-only form and restarts at position 0. Without a cache it gets
   * its own new underlying instance. A cache and an underlying iterator must never coexist.
   */
  protected OlapCachingIterator(OlapCachingIterator<T> other) 
  {
    // -- for cache
    if (other.sharedIteratorCache != null) {
      this.sharedIteratorCache = other.sharedIteratorCache.asReadOnly();
      this.sharedIteratorCacheNextItemPos = 0;
      if (other.underlying != null) {
        throw new CdProgrammingException("internal error : inconsistent (other) iterator state");
      }
      this.underlying = null;
    } else {
      this.sharedIteratorCache = null;
      this.sharedIteratorCacheNextItemPos = -1;
      if (other.underlying == null) {
        throw new CdProgrammingException("internal error : inconsistent (other) iterator state");
      }
      this.underlying = other.underlying.newInstance();
    }
    // -- for super
    this.tupleDimensionality = other.getTupleDimensionality();
    this.fastEstimatedSize = other.fastEstimatedSize();
    this.mightHaveCalcMember = other.mightHaveCalcMember();
  }

  public static <T> OlapCachingIterator<T> newInstanceNoLimit(OlapIterator<T> underlying)
  {
    return new OlapCachingIterator<>(underlying, -1);
  }

  // ---------------------------------------------------------------------------
  // Public API
  // ---------------------------------------------------------------------------
  // -- super who not uses the cache directly can get directly the delegate source info
  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality()
  { return this.tupleDimensionality; }

  @Override
  public long fastEstimatedSize()
  {	return this.fastEstimatedSize; }	

  @Override
  public boolean mightHaveCalcMember()
  { return this.mightHaveCalcMember; }	

  /**
   * Compares by identity. Two copies match only while both still see the same cache object.
   */
  public boolean hasSameUnderlyingCache(OlapCachingIterator<T> other) 
  {
    return sharedIteratorCache == other.sharedIteratorCache;
  }

  @Override
  public boolean isMembersCrossjoin()
  {
    if (sharedIteratorCache != null) {
      return sharedIteratorCache.isCrossjoin();
    }
    if (underlying != null) {
      return underlying.isMembersCrossjoin();
    }
    throw new CdProgrammingException("internal error : inconsistent iterator state");
  }

  /**
   * Always true, since this iterator already caches and another cache layer adds nothing.
   */
  @Override
  public boolean isCacheUseless() 
  { 
    return true; 
  }

  public boolean isCaching()
  { return sharedIteratorCache != null; }

  /**
   * Once the cache is complete, asReadOnly swaps in the finished read-only cache, so later passes
   * skip all locking.
   */
  @Override
  public void reset() 
  {
    if (sharedIteratorCache != null) {
      this.sharedIteratorCache = sharedIteratorCache.asReadOnly();
      this.sharedIteratorCacheNextItemPos = 0;
    } else if (underlying != null) {
      underlying.reset();
    } else {
      throw new CdProgrammingException("internal error : inconsistent iterator state");
    }
  }

  // ---------------------------------------------------------------------------
  // Protected API : **ONLY** to be used by olap base (adapter) object
  // ---------------------------------------------------------------------------
  @Override
  protected @Nullable T safeNext() 
  {
    if (sharedIteratorCache != null) {
      return safeNextFromCache();
    }
    return safeNextFromUnderlying();
  }

  @Nullable
  private T safeNextFromCache()
  {
    try {
      // A null item is not counted, so repeated calls at the end keep returning null.
      T item = this.sharedIteratorCache.nextCachedItem(this.sharedIteratorCacheNextItemPos);
      if (item != null) {
        this.sharedIteratorCacheNextItemPos++;
      }
      return item;
    } catch (OlapIteratorCacheMaxSizeException ex) {
      // -- in this iterator instance the cache must not more be used : use the underlying iterator (coming from the sharedIterator)
      switchToNonCachingMode(this.sharedIteratorCacheNextItemPos);
      return safeNextFromUnderlying();
    }
  }

  /**
   * Leaves caching for this instance only; other sharers keep their own state. For pos 3 the new
   * source is reset and next() is called three times, so the item at position 3 comes next.
   */
  private void switchToNonCachingMode(int pos)
  {
    // -- in this iterator instance the cache must not more be used : use the underlying iterator (coming from the sharedIterator)
    IOlapIteratorCache<T> mySharedIteratorCache = this.sharedIteratorCache;
    if (mySharedIteratorCache == null) {
      throw new CdProgrammingException("internal error : missing shared iterator");
    }
    OlapIterator<T> myUnderlying = mySharedIteratorCache.newUnderlyingInstance();
    // -- we must catch up with the current position of the other iterators
    myUnderlying.reset();
    while (--pos > -1) myUnderlying.next();
    // -- for next calls
    this.underlying = myUnderlying;
    this.sharedIteratorCache = null;
    this.sharedIteratorCacheNextItemPos = -1;
  }

  @Nullable
  private T safeNextFromUnderlying()
  {
    OlapIterator<T> myUnderlying = this.underlying;
    if (myUnderlying == null) {
      throw new CdProgrammingException("internal error : missing underlying iterator");
    }
    return myUnderlying.next();
  }

  protected void forcePutInCache()
  {
    // Nothing to fill when already read-only or past the limit.
    if (sharedIteratorCache == null || sharedIteratorCache.isReadOnly()) return;
    reset();
    // The cache may be dropped mid-loop when the size limit is hit; stop then.
    while (next() != null) {
      // NOP
      if (sharedIteratorCache == null) break;
    }
    if (sharedIteratorCache != null) {
      sharedIteratorCache = sharedIteratorCache.asReadOnly();
    }
  }

  // ---------------------------------------------------------------------------
  // Outside of olap base (adapter) iterator API
  // ---------------------------------------------------------------------------
  @Override
  public OlapCachingIterator<T> newInstance() {
    return new OlapCachingIterator<>(this);
  }
}
