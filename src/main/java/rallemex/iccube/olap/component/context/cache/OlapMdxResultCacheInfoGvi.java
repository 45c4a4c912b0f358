/*
 * Variant of the MDX result cache info that stores, beside the cache key and MDX text, four
 * optional settings kept as raw strings: an initial selection, a maximum cell count, a maximum
 * tidy row count and a timeout. All of them are set once in the constructor and returned unchanged
 * by the getters. Nothing here parses or checks them, so any conversion to numbers happens
 * wherever they are read.
 */
package rallemex.iccube.olap.component.context.cache;

import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;

import org.jetbrains.annotations.Nullable;

public class OlapMdxResultCacheInfoGvi extends OlapMdxResultCacheInfo {
	private final String mdx;

	@Nullable
	private final String initialSelection;
	@Nullable
	private final String cellCountMax;
	@Nullable
	private final String tidyMaxRowCount;

	@Nullable
	private final String timeout;

	public OlapMdxResultCacheInfoGvi(OlapResultCacheKey cacheKey, String mdx, @Nullable String initialSelection,
			@Nullable String cellCountMax, @Nullable String tidyMaxRowCount, @Nullable String timeout) {
		super(cacheKey);
		this.mdx = mdx;
		this.initialSelection = initialSelection;
		this.cellCountMax = cellCountMax;
		this.tidyMaxRowCount = tidyMaxRowCount;
		this.timeout = timeout;
	}

	public String getMdx() {
		return mdx;
	}

	@Nullable
	public String getInitialSelection() {
		return initialSelection;
	}

	@Nullable
	public String getCellCountMax() {
		return cellCountMax;
	}

	@Nullable
	public String getTidyMaxRowCount() {
		return tidyMaxRowCount;
	}

	@Nullable
	public String getTimeout() {
		return timeout;
	}
}
