/*
 * Callback run once per item for its side effect, returning nothing.
 */
package rallemex.common.collection;

@FunctionalInterface
public interface CdAction<Item> {
    void apply(Item item);
}
