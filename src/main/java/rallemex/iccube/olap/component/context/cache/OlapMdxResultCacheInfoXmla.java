/*
 * Variant of the MDX result cache info that adds just an MDX statement string to the inherited
 * cache key.
 */
package rallemex.iccube.olap.component.context.cache;

import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;

public class OlapMdxResultCacheInfoXmla extends OlapMdxResultCacheInfo {
	private final String mdx;

	public OlapMdxResultCacheInfoXmla(OlapResultCacheKey cacheKey, String mdx) {
		super(cacheKey);
		this.mdx = mdx;
	}

	public String getMdx() {
		return mdx;
	}
}
