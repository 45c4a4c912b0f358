package rallemex.iccube.olap.index.bitmap;

@FunctionalInterface
public interface OlapBitmapCallback {
	/**
	 * @return true if this callback always stops whatever the bitmap is
	 */
	default boolean stopsAllways() {
		return false;
	}

	/**
	 * Splits the low 31 bits of a block into runs of set bits, each passed as a half-open range;
	 * block 0b0110 at start 32 gives onRange(33, 35). Bit 31 is never read.
	 */
	default boolean onBlock(int blockStartRowId, int block) {
		int start = -1;

		for (int ii = 0; ii < 31; ii++) {
			boolean isSet = (1 << ii & block) != 0;

			if (isSet) {
				start = start == -1 ? ii : start;
			} else if (start != -1) {
				if (!onRange(blockStartRowId + start, blockStartRowId + ii))
					return false;

				start = -1;
			}
		}

		// A run that reaches bit 30 is closed at offset 31.
		if (start != -1)
			if (!onRange(blockStartRowId + start, blockStartRowId + 31))
				return false;

		return true;
	}

	boolean onRange(int startRowId, int endRowId);

	/**
	 * @param point
	 *            : a point in the bitmap
	 * @return true if the loop must continue, false otherwise.
	 */
	default boolean onPoint(int point) {
		return onRange(point, point + 1);
	}

	/**
	 * @return returns true if everything went OK, false otherwise.
	 */
	default boolean onApplied() {
		return true;
	}

	/**
	 * @param cb
	 *            : a callback
	 * @param offset
	 *            : offset of the long value in a larger long sequence...
	 * @param bitmap
	 *            : the long value
	 * @return true if the loop was stopped
	 */
	default boolean onBitmap(OlapBitmapCallback cb, int offset, long bitmap) {
		while (bitmap != 0) {
			// On recupere la position du bit en partant de l'offset
			if (!cb.onPoint(offset + Long.numberOfTrailingZeros(bitmap)))
				return true;

			// on repasse sur le prochain bit a 1
			bitmap &= (bitmap - 1);
		}

		return false;
	}
}
