/*
 * Marker subtype of OlapBitmapCallback, adding no methods, that lambdas are cast to.
 */
package rallemex.iccube.olap.index.bitmap;

@FunctionalInterface
public interface OlapBitmapNotStoppableCallback extends OlapBitmapCallback {
}
