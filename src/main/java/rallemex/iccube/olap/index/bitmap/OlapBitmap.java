/*
 * Defines a row bitmap with bit access, a size estimate and compaction, plus static factories for
 * the shared ONE bitmap, a fresh roaring bitmap and an all-ones bitmap sized by count.
 */
package rallemex.iccube.olap.index.bitmap;

public interface OlapBitmap extends OlapBitmapVisitor {
	int MAX_ALLOWED_INTEGER = Integer.MAX_VALUE;

	static OlapBitmap getOne() {
		return OlapOneBitmap.INSTANCE;
	}

	static OlapRoaringBitmap createBitmap() {
		return new OlapRoaringBitmap();
	}

	static OlapBitmap createBitmapAllOnes(int count) {
		return OlapRoaringBitmap.bitmapOfRange(0, count);
	}

	static boolean isOneBitmap(OlapBitmap bitmap) {
		return bitmap != null && bitmap.isOne();
	}

	long sizeOf();

	default boolean isOne() {
		return false;
	}

	boolean getBit(int pos);

	void setBit(int pos);

	OlapBitmap compact();
}
