/*
 * Accumulates the union of bitmaps and single points in one mutable roaring bitmap, then answers
 * point lookups and overlap tests.
 */
package rallemex.iccube.olap.index.bitmap;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class RoaringBitmapOrTor {
	// ====================

	private MutableRoaringBitmap singlePoint = new MutableRoaringBitmap();

	// ====================

	public void addForOr(OlapBitmap bitmap) {
		bitmap.apply((OlapBitmapNotStoppableCallback) (startRowId, endRowId) -> {
			// Each half-open range is added whole; the long casts pick the range overload.
			singlePoint.add((long) startRowId, (long) endRowId);
			return true;
		});
	}

	// ====================

	public void addPoint(int pos) {
		singlePoint.add(pos);
	}

	// ====================

	public boolean getBit(int pos) {
		return singlePoint.contains(pos);
	}

	// ====================

	public boolean intersects(@Nullable OlapBitmap bitmap) {
		// Null gives false and ONE gives true; otherwise the callback stops at the first
		// overlapping range, and a false from apply is read as an overlap.
		return bitmap != null
				&& (OlapBitmap.isOneBitmap(bitmap) || !bitmap.apply((startRowId, endRowId) -> !singlePoint
						.intersects((long) startRowId, (long) endRowId)));
	}

	// ====================

}
