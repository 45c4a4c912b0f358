package rallemex.iccube.olap.index.bitmap.facts;

/**
 * Bitmaps are ANDed together
 */
public interface IFactsBitmapAndTor extends OlapFactsBitmapCollector,
		OlapFactsBitmapVisitor {

	// ===================

	boolean isNoEmpty();

	// ===================

	boolean noAdds();

	// ===================

	long cardinality();

	// ===================

	void clear();

	// ===================

	OlapFactsBitmap facts_asBitmap();

	// ===================

}
