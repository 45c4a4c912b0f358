/*
 * Builds OR and AND aggregators backed by roaring bitmaps, and tests whether two bitmaps share any
 * row.
 */
package rallemex.iccube.olap.index.bitmap;

import rallemex.iccube.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.tor.IBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.tor.roaring.OlapRoaringBitmapAndtor;
import rallemex.iccube.olap.index.bitmap.tor.roaring.OlapRoaringBitmapOrtor;

public abstract class OlapBitmapAggregation {
	// ====================

	public static IBitmapOrTor createOlapBitmapOrtor() {
		return new OlapRoaringBitmapOrtor();
	}

	public static IBitmapAndTor createOlapBitmapAndtor() {
		return new OlapRoaringBitmapAndtor();
	}

	// ====================

	public static boolean isNoEmpty_And(OlapBitmap bitmap1, OlapBitmap bitmap2) {
		// Null or empty input gives false; ONE acts as the identity for AND, so in that case only
		// the other side's emptiness matters.
		if (bitmap1 == null || bitmap2 == null || bitmap1.isEmpty()
				|| bitmap2.isEmpty())
			return false;
		else if (bitmap1.isOne())
			return bitmap2.isNoEmpty();
		else if (bitmap2.isOne())
			return bitmap1.isNoEmpty();

		// Otherwise both bitmaps go into a roaring AND aggregator, which reports whether their
		// intersection is non-empty.
		OlapRoaringBitmapAndtor tor = new OlapRoaringBitmapAndtor();

		tor.addForAnd(bitmap1);
		tor.addForAnd(bitmap2);

		return tor.isNoEmpty();
	}

	// ====================

}
