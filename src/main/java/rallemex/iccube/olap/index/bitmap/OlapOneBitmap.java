/*
 * Provides the shared ONE bitmap, standing for every row: getBit is true for any position,
 * emptiness tests report non-empty, and compact returns the same instance.
 */
package rallemex.iccube.olap.index.bitmap;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

public final class OlapOneBitmap extends OlapAbstractBitmap {
	public static final OlapBitmap INSTANCE = new OlapOneBitmap();
	private static long SHALLOW_SIZE_OF = -1;

	private OlapOneBitmap() {
		super();
	}

	public static boolean isOneBitmap(OlapBitmap bitmap) {
		return bitmap != null && bitmap.isOne();
	}

	@Override
	public long sizeOf() {
		// Computed once through the estimator; -1 in the static field marks it as not yet known.
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF
				: (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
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
		// Throws, like apply below, so callers must test isOne before asking for a count or a
		// traversal.
		throw new CdDoNotCallMeProgrammingException();
	}

	// ====================

	@Override
	public boolean getBit(int pos) {
		return true;
	}

	// ====================

	@Override
	public boolean apply(OlapBitmapCallback callback) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public void setBit(int pos) {
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	public OlapOneBitmap compact() {
		return this;
	}

	// ====================

	@Override
	public String toString() {
		// Overrides the inherited toString, which would call apply and so throw.
		return "ONE";
	}
}
