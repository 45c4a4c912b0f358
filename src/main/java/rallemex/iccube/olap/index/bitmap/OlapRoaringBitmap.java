package rallemex.iccube.olap.index.bitmap;

import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * A mutable roaring bitmap that is also an OlapBitmap, so it can be handed to the bitmap
 * operators while staying usable with the roaring API.
 */
public class OlapRoaringBitmap extends MutableRoaringBitmap implements OlapBitmap {

	public OlapRoaringBitmap() {
	}

	/**
	 * Shares the source bitmap's container array without copying it.
	 */
	public OlapRoaringBitmap(MutableRoaringBitmap bitmap) {
		super(bitmap.getMappeableRoaringArray());
	}

	public static OlapRoaringBitmap bitmapOfOne(int value) {
		OlapRoaringBitmap bitmap = new OlapRoaringBitmap();
		bitmap.add(value);
		return bitmap;
	}

	/**
	 * The range is half-open: min 2, max 5 holds 2, 3 and 4.
	 */
	public static OlapRoaringBitmap bitmapOfRange(long min, long max) {
		// The temporary bitmap's containers are taken over through the sharing constructor rather
		// than copied.
		return new OlapRoaringBitmap(MutableRoaringBitmap.bitmapOfRange(min, max));
	}

	@Override
	public long sizeOf() {
		return getLongSizeInBytes();
	}

	@Override
	public long cardinality() {
		// The long variant is used because a roaring bitmap can hold more values than an int can
		// count.
		return getLongCardinality();
	}

	/**
	 * A roaring bitmap is never the special zero bitmap, even when empty.
	 */
	@Override
	public boolean isZero() {
		return false;
	}

	@Override
	public boolean isNoEmpty() {
		return !isEmpty();
	}

	@Override
	public boolean getBit(int pos) {
		return contains(pos);
	}

	@Override
	public void setBit(int pos) {
		// Adding a value that is already present leaves the bitmap unchanged.
		add(pos);
	}

	@Override
	public boolean apply(OlapBitmapCallback callback) {
		return OlapFactsBitmapRoaringBuffer.apply(this, callback);
	}

	/**
	 * Compacts in place and returns this bitmap.
	 */
	@Override
	public OlapRoaringBitmap compact() {
		// runOptimize converts suitable containers to run containers before trim drops the unused
		// array capacity.
		runOptimize();
		trim();
		return this;
	}
}
