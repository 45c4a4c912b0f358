/*
 * Callback that receives one item and returns a boolean result.
 */
package rallemex.common.collection;

@FunctionalInterface
public interface CdActionStoppable<Item> {
    boolean apply(Item item);
}
