package rallemex.iccube.olap.index.bitmap.facts;

/**
 * used to create bitmaps setting bits one by one
 */
public interface OlapFactsBitmapDT extends OlapFactsBitmap {

	// ===================

	void setBit(int pos);

	// ===================
}
