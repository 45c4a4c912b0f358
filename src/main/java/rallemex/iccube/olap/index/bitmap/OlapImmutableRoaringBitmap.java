package rallemex.iccube.olap.index.bitmap;

import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;

import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

import java.nio.ByteBuffer;

/**
 * A read-only roaring bitmap over a serialized buffer that is also an OlapBitmap; setBit is not
 * supported.
 */
public class OlapImmutableRoaringBitmap extends ImmutableRoaringBitmap implements OlapBitmap {

	/**
	 * The bitmap reads the buffer without copying it.
	 */
	public OlapImmutableRoaringBitmap(ByteBuffer buffer) {
		super(buffer);
	}

	@Override
	public long sizeOf() {
		// The long variants keep sizes and counts above Integer.MAX_VALUE from being truncated.
		return getLongSizeInBytes();
	}

	@Override
	public long cardinality() {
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
		// Throws on every call, even for a bit that is already set.
		throw new UnsupportedOperationException("read-only bitmap");
	}

	@Override
	public boolean apply(OlapBitmapCallback callback) {
		return OlapFactsBitmapRoaringBuffer.apply(this, callback);
	}

	@Override
	public OlapImmutableRoaringBitmap compact() {
		// The bitmap cannot be changed, so compacting returns this same object.
		return this;
	}
}
