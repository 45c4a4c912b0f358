/*
 * Provides the ONE facts bitmap, standing for every fact row: getBit is true for any index and
 * emptiness tests report non-empty.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

public class OlapFactsBitmapOne implements OlapFactsBitmap {
	public static OlapFactsBitmap INSTANCE = new OlapFactsBitmapOne();

	/**
	 * Null-safe check: null gives false.
	 */
	public static boolean isOneBitmap(OlapFactsBitmap bitmap) {
		return bitmap != null && bitmap.isOne();
	}

	// ====================

	@Override
	public boolean isOne() {
		return true;
	}

	// ====================

	@Override
	public boolean isZero() {
		return false;
	}

	// ====================

	@Override
	public boolean isEmpty() {
		return false;
	}

	// ====================

	@Override
	public boolean isNoEmpty() {
		return true;
	}

	// ====================

	@Override
	public long cardinality() {
		// Throws, like apply below, so callers test isOne or isOneBitmap before counting or
		// traversing.
		throw new CdDoNotCallMeProgrammingException();
	}

	// ====================

	@Override
	public boolean getBit(int index) {
		return true;
	}

	// ====================

	@Override
	public boolean apply(OlapBitmapCallback callback) {
		throw new CdDoNotCallMeProgrammingException();
	}

	// ====================

	@Override
	public OlapFactsBitmap facts_not(int lastBit) {
		// The complement of all rows is the empty ZERO bitmap, whatever lastBit is.
		return OlapFactsBitmapZero.INSTANCE;
	}

	// ====================
}
