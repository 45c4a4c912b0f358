/*
 * Contract for fact-row bitmaps: ONE and emptiness tests, count, bit lookup, traversal, and
 * facts_not, a complement bounded by lastBit.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

public interface OlapFactsBitmap extends OlapFactsBitmapVisitor {
	boolean isOne();

	boolean isZero();

	boolean isEmpty();

	boolean isNoEmpty();

	long cardinality();

	boolean getBit(int index);

	@Override
	boolean apply(OlapBitmapCallback callback);

	OlapFactsBitmap facts_not(int lastBit);
}
