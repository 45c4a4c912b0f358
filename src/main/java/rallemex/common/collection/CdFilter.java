/*
 * Predicate deciding whether an item is kept or matched by CdCollections helpers.
 */
package rallemex.common.collection;

public interface CdFilter<Item> {
    boolean accept(Item item);
}
