/*
 * Single-method contract passing a facts bitmap's rows to a callback.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

public interface OlapFactsBitmapVisitor {
	boolean apply(OlapBitmapCallback callback);
}
