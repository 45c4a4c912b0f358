/*
 * Base for records that describe a cached MDX result; it holds only the result-cache key that
 * every subclass shares.
 */
package rallemex.iccube.olap.component.context.cache;

import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;

public abstract class OlapMdxResultCacheInfo {
	private final OlapResultCacheKey cacheKey;

	public OlapMdxResultCacheInfo(OlapResultCacheKey cacheKey) {
		this.cacheKey = cacheKey;
	}

	public OlapResultCacheKey getCacheKey() {
		return cacheKey;
	}
}
