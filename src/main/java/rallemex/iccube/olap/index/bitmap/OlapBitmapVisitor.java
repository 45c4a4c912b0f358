/*
 * Read-only queries on a bitmap: cardinality, emptiness tests and range traversal through apply.
 */
package rallemex.iccube.olap.index.bitmap;

public interface OlapBitmapVisitor {
	long cardinality();

	boolean isZero();

	boolean isEmpty();

	boolean isNoEmpty();

	boolean apply(OlapBitmapCallback callback);
}
