/*
 * Gives bitmaps a shared toString that lists their set row ids, comma-separated, by walking them
 * through apply.
 */
package rallemex.iccube.olap.index.bitmap;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class OlapAbstractBitmap implements OlapBitmap {
	protected OlapAbstractBitmap() {
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		AtomicInteger count = new AtomicInteger(0);

		apply((startRowId, endRowId) -> {
			for (; startRowId < endRowId; startRowId++) {
				if (count.get() > 0)
					sb.append(",");

				count.incrementAndGet();
				sb.append(startRowId);
			}
			// Checked once per whole range: ranges [0,3) and [5,7) print 0,1,2,5,6, and the walk
			// ends after the range in which 64 ids is reached.
			return count.get() < 64;
		});

		return sb.toString();
	}
}
