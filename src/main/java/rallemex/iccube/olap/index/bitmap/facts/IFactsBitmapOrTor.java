package rallemex.iccube.olap.index.bitmap.facts;

/**
 * Bitmaps are ORed together
 */
public interface IFactsBitmapOrTor extends OlapFactsBitmapCollector {

	// ===================

	boolean noAdds();

	// ===================

	OlapFactsBitmap facts_asBitmap();
}
