package rallemex.iccube.olap.index.bitmap.facts;

import org.jetbrains.annotations.Nullable;

public interface OlapFactsBitmapCollector {
	/**
	 * A null bitmap is allowed.
	 */
	void add(@Nullable OlapFactsBitmap bitmap);
}
