/*
 * Provides the shared empty bitmap: every query reports no rows, getBit is false for any position,
 * and compact returns the same instance.
 */
package rallemex.iccube.olap.index.bitmap;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

public class OlapEmptyBitmap extends OlapAbstractBitmap {

	public static final OlapBitmap EMPTY = new OlapEmptyBitmap();
	private static long SHALLOW_SIZE_OF = -1;

	private OlapEmptyBitmap() {
		super();
	}

	@Override
	public long cardinality() {
		return 0;
	}

	@Override
	public boolean isZero() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public boolean isNoEmpty() {
		return false;
	}

	@Override
	public boolean getBit(int pos) {
		return false;
	}

	@Override
	public long sizeOf() {
		// Shallow size is computed on the first call and cached in a static field, with -1 meaning
		// not yet computed.
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF
				: (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	@Override
	public boolean apply(OlapBitmapCallback callback) {
		// No ranges are visited; only onApplied runs and its result is returned.
		return callback.onApplied();
	}

	@Override
	public void setBit(int pos) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public OlapBitmap compact() {
		return this;
	}

}
