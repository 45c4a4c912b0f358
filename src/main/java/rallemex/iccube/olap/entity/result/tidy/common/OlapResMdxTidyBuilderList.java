package rallemex.iccube.olap.entity.result.tidy.common;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * List filled by index in any order while a tidy result is built: the list grows as needed and the
 * positions never set read as null. It is not synchronized; the builders hold their own lock.
 */
public class OlapResMdxTidyBuilderList<T> {
    private final List<T> items = new ArrayList<>();

    /**
     * Sets the item at the given index, growing the list with nulls up to it.
     */
    public void addItem(int index, T item) {
        // On an empty list, index 3 adds four nulls and then sets position 3; a negative index
        // still throws.
        while (items.size() <= index) {
            items.add(null);
        }
        items.set(index, item);
    }

    /**
     * The item at the given index, or null when it was never set.
     */
    @Nullable
    public T getItem(int index) {
        // A negative index passes this test and throws from the list.
        return index < items.size() ? items.get(index) : null;
    }
}
