/*
 * Non-instantiable holder of static helpers that create roaring-buffer OR and AND aggregators, one
 * AND variant taking a row id, and that intersect two facts bitmaps.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferAndTor;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOrTor;

public abstract class OlapFactsBitmapAggregation {
	// ====================

	private OlapFactsBitmapAggregation() {
		super();
	}

	// ====================

	public static int getBitmapSizeBeforeSolvingOr() {
		return 10;
	}

	// ====================

	public static IFactsBitmapOrTor facts_createBitmapOrTor() {
		return new OlapFactsBitmapRoaringBufferOrTor();
	}

	// ====================

	public static IFactsBitmapAndTor facts_createBitmapAndTor() {
		return new OlapFactsBitmapRoaringBufferAndTor();
	}

	public static IFactsBitmapAndTor facts_createBitmapAndTor(int rowId) {
		return new OlapFactsBitmapRoaringBufferAndTor(rowId);
	}

	// ====================

	public static void and(OlapFactsBitmap bitmap1, OlapFactsBitmap bitmap2,
			OlapBitmapCallback callback) {
		// Both bitmaps must be added before apply, which then passes the ANDed result to the
		// callback.
		OlapFactsBitmapRoaringBufferAndTor tor = new OlapFactsBitmapRoaringBufferAndTor();

		tor.add(bitmap1);
		tor.add(bitmap2);

		tor.apply(callback);
	}

	// ====================

}
