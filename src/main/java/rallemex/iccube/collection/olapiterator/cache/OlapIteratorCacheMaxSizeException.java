package rallemex.iccube.collection.olapiterator.cache;

/**
 * Max size exception thrown if cache size is exceeded.
 */
class OlapIteratorCacheMaxSizeException extends Exception 
{
  /**
   * Checked on purpose, so every caller of nextCachedItem must handle the fall-back to the source.
   */
  private static final long serialVersionUID = -6598581211295794903L;
}
