/*
 * Sink receiving bitmaps one by one, whose add may be given null.
 */
package rallemex.iccube.olap.index.bitmap;

import org.jetbrains.annotations.Nullable;

public interface OlapBitmapCollector {
	void add(@Nullable OlapBitmap bitmap);
}
