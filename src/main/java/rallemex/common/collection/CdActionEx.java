/*
 * Callback given an item and its index, returning a boolean flag.
 */
package rallemex.common.collection;

@FunctionalInterface
public interface CdActionEx<Item> {
    boolean apply(int index, Item item);
}
