/*
 * Provides the ZERO facts bitmap with no rows: every query reports empty and every bit reads
 * false.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

public class OlapFactsBitmapZero implements OlapFactsBitmap {
	public static OlapFactsBitmap INSTANCE = new OlapFactsBitmapZero();

	// ====================

	@Override
	public boolean isOne() {
		return false;
	}

	// ====================

	@Override
	public boolean isZero() {
		return true;
	}

	// ====================

	@Override
	public boolean isEmpty() {
		return true;
	}

	// ====================

	@Override
	public boolean isNoEmpty() {
		return false;
	}

	// ====================

	@Override
	public long cardinality() {
		return 0;
	}

	// ====================

	@Override
	public boolean getBit(int index) {
		return false;
	}

	// ====================

	@Override
	public boolean apply(OlapBitmapCallback callback) {
		// Visits no rows; only onApplied runs and its result is returned.
		return callback.onApplied();
	}

	@Override
	public OlapFactsBitmap facts_not(int lastBit) {
		// The complement of no rows is all rows, so lastBit is handed to the all-ones factory as
		// the row count.
		return OlapFactsBitmapFactory.facts_createBitmapAllOnes(lastBit);
	}

	// ====================
}
