/*
 * Callback applied to one item at a time, returning a boolean.
 */
package rallemex.common.collection;

public interface CdVisitor<Item> {
    boolean visit(Item item);
}
