/*
 * Non-instantiable factory for roaring-buffer facts bitmaps: an all-ones bitmap for a given row
 * count, and a bitmap whose bits are set one by one.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferDT;

public abstract class OlapFactsBitmapFactory {
	// ====================

	private OlapFactsBitmapFactory() {
		super();
	}

	// ====================

	public static OlapFactsBitmap facts_createBitmapAllOnes(int count) {
		return OlapFactsBitmapRoaringBuffer.createAllOnes(count);
	}

	public static OlapFactsBitmapDT facts_createBitmapDT() {
		return new OlapFactsBitmapRoaringBufferDT();
	}
	
	// ====================

}
