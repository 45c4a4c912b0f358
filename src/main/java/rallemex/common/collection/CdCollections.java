/*
 * Static helpers over lists, collections, iterables and fastutil lists. They cover intersection,
 * complement and subtraction, null-tolerant lookups and emptiness checks, filtering and searching
 * through CdFilter, and per-item actions through CdAction. Others shrink lists, build map-of-lists
 * entries, join items into strings and find ranges in sorted lists. The methods share no mutable
 * state: the only static field is a stateless reverse comparator, used by reverseOrder and by the
 * descending branch of rangeIndexOf. Many helpers accept a null collection and return an empty or
 * null result, but allEquals, shrinkTo, firstNotNull(List) and a non-trivial minus dereference
 * their list directly.
 */
package rallemex.common.collection;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/*********************************
 *Helper class to perform some collection operations
 *********************************/
public abstract class CdCollections {

    /**
     * Shared stateless comparator; its raw type lets reverseOrder hand it out as a Comparator of
     * any element type through an unchecked conversion.
     */
    private final static Comparator COMPARATOR = new ReverseComparator();
    private static class ReverseComparator<T> implements Comparator<Comparable<Object>>, Serializable {
        @Override
        public int compare(Comparable<Object> c1, Comparable<Object> c2) {
            // Negates the natural order so larger values come first; c1 must be non-null.
            return -(c1.compareTo(c2));
        }
    }

    /*********************************
     * Sets value at a fixed position size to a DoubleArrayList - extends it if needed,
     **********************************/
    public static void setValue(DoubleArrayList list, int pos, double value) {
        if (pos >= list.size()) {
            // Reserves once so the padding loop below does not regrow the backing array step by
            // step.
            list.ensureCapacity(pos + 1);
            // Pads with zeros up to and including pos, then overwrites pos. Example: size 2 and
            // pos 4 give itemsToAdd 3, so indexes 2, 3 and 4 are added as 0 and index 4 is then
            // set to value.
            int itemsToAdd = (pos - list.size()) + 1;
            while (--itemsToAdd >= 0)
                list.add(0);
        }
        list.set(pos, value);
    }

    /*********************************
     * Switch two items at positions of the list
     **********************************/
    public static <T> void switchItems(List<T> list, int pos1, int pos2) {
        // Swaps through a temporary; both positions must be valid indexes, and equal positions
        // leave the list unchanged.
        T temp = list.get(pos1);
        list.set(pos1, list.get(pos2));
        list.set(pos2, temp);
    }

    /*********************************
     * Collects the items of the smaller collection that are also contained in the other one
     **********************************/
    public static <T> ArrayList<T> intersects(Collection<T> left, Collection<T> right) {
        ArrayList<T> intersects = new ArrayList<>();
        // Iterates the smaller collection and probes the larger, so with hash-based collections
        // the cost follows the smaller size; on equal sizes right is iterated. Result order and
        // repeats follow the iterated collection.
        Collection<T> xleft = left.size() < right.size() ? left : right;
        Collection<T> xright = xleft == left ? right : left;
        for (T item : xleft) {
            if (xright.contains(item))
                intersects.add(item);
        }
        return intersects;
    }

    /**
     * Same smaller-side iteration as intersects, but stops at the first shared item; if either
     * collection is empty the result is false.
     */
    public static <T> boolean intersect(Collection<T> left, Collection<T> right) {
        Collection<T> xleft = left.size() < right.size() ? left : right;
        Collection<T> xright = xleft == left ? right : left;
        for (T item : xleft) {
            if (xright.contains(item))
                return true;
        }
        return false;
    }

    /*********************************
     * Places in z the current elements of b that are not in a.
     **********************************/
    public static <T> void complement(Collection<T> a, Collection<T> b, Collection<T> z) {
        // z is only appended to, so what it already holds is kept; an item repeated in b is added
        // once per occurrence unless z itself rejects repeats.
        for (T t : b) {
            if (!a.contains(t))
                z.add(t);
        }
    }

    /*********************************
     * Last entry or NULL
     **********************************/
    @Nullable
    public static <T> T getLast(List<T> items) {
        // List.getLast throws NoSuchElementException on an empty list, so the null and empty
        // checks come first.
        return items == null || items.isEmpty() ?
                null
                : items.getLast();
    }

    /*********************************
     *
     * @return TRUE if only one NULL value is passed to this function
     **********************************/
    public static boolean containsOneNull(Object... objects) {
        // Counts nulls and returns false as soon as a second one appears. Example: (a, null, b)
        // gives true and (null, null) gives false; a bare null argument arrives as a null array
        // and also gives false.
        if (objects != null) {
            int nullCount = 0;
            for (Object object : objects) {
                if (object == null) {
                    nullCount++;
                    if (nullCount > 1)
                        return false;
                }
            }
            return nullCount == 1;
        }
        return false;
    }

    /**
     * A null or empty array gives true, since there is no null element to find.
     */
    public static boolean containsNoNull(Object... objects) {
        if (objects != null) {
            for (Object object : objects) {
                if (object == null)
                    return false;
            }
        }
        return true;
    }

    /*********************************
     * Create a new array list using the matching items from the given list
     *
     * @param filter provides the matching items
     * @return the new shallow list for the matching items, an empty list with NULL items list
     **********************************/
    @Nullable
    public static <T> ArrayList<T> filter(Iterable<T> items, CdFilter<T> filter) {
        // The result is never null; a null iterable gives an empty list.
        ArrayList<T> filtered = new ArrayList<>();

        if (items == null)
            return filtered;

        for (T item : items) {
            if (filter.accept(item))
                filtered.add(item);
        }

        return filtered;
    }

    @Nullable
    public static <T> T findFirst(List<T> items, CdFilter<T> filter) {
        // Index-based scan; a null list or no match gives null.
        if (items == null)
            return null;

        int size = items.size();

        for (int ii = 0; ii < size; ii++) {
            T item = items.get(ii);
            if (filter.accept(item))
                return item;
        }

        return null;
    }

    public static <T> boolean hasElement(List<T> collection, CdFilter<T> filter) {
        // Relies on findFirst, so a list whose only matching items are null reports false.
        return findFirst(collection, filter) != null;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    @Nullable("if no duplicates found")
    public static <T> T findFirstDuplicate(List<T> items) {
        if (items == null)
            return null;

        // HashSet.add returns false on the second occurrence, so the first repeated item in list
        // order is returned; a repeated null comes back as null, the same as no duplicate.
        Set<T> set = new HashSet<>();
        for (T item : items) {
            if (!set.add(item))
                return item;
        }

        return null;
    }

    /*********************************
     * Applies the action to each item, does nothing for a NULL list
     **********************************/
    public static <T> void apply(List<T> items, CdAction<T> action) {
        if (items == null)
            return;

        // size() is read on every pass, so items the action appends to the list are visited too.
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            action.apply(item);
        }
    }

    /**
     * For List arguments Java picks the List overload above, so this one serves other iterables;
     * changing a standard collection inside the action can throw ConcurrentModificationException.
     */
    public static <T> void apply(Iterable<T> items, CdAction<T> action) {
        if (items == null)
            return;

        for (T item : items) {
            action.apply(item);
        }
    }

    public static void shrinkTo(List<?> items, int newSize) {
        int deleteCount = items.size() - newSize;
        // Removes from the tail until the size equals newSize; a negative newSize, or one at or
        // above the current size, does nothing. Example: size 5 and newSize 2 give deleteCount 3,
        // so the last index is removed three times.
        if (deleteCount > 0 && newSize >= 0) {
            if (newSize == 0)
                items.clear();
            else
                for (int i = 0; i < deleteCount; i++)
                    items.remove(items.size() - 1);
        }
    }

    /**
     * Same rule for the fastutil list, which drops the tail range from newSize up to the old size
     * in one call.
     */
    public static void shrinkTo(IntArrayList items, int newSize) {
        int deleteCount = items.size() - newSize;
        if (deleteCount > 0 && newSize >= 0) {
            if (newSize == 0)
                items.clear();
            else
                items.removeElements(newSize, newSize + deleteCount);
        }
    }

    /*********************************
     * Helper method to handle mapping operations with less code
     * Will try first to create the new list if needed and avoid null exception when trying to add to it.
     **********************************/
    public static <A, B> void add(Map<A, List<B>> map, A key, B value) {
        List<B> list = map.get(key);
        // The first value for a key creates and stores a fresh ArrayList; a key mapped to null is
        // handled the same way and its entry replaced.
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }

    @Nullable
    public static <T> T last(List<T> list) {
        return list == null || list.isEmpty() ? null : list.getLast();
    }

    @Nullable
    public static <T> T first(List<T> list) {
        return list == null || list.isEmpty() ? null : list.getFirst();
    }

    @Nullable
    public static <T> T first(Collection<T> list) {
        // Returns what the iterator yields first, so for unordered collections which item that is
        // depends on the collection.
        return list == null || list.isEmpty() ? null : list.iterator().next();
    }

    /**
     * Skips null entries; a null, empty or all-null collection gives null.
     */
    public static <T> T firstNotNull(Collection<T> list) {
        if (list != null && !list.isEmpty()) {
            for (T t : list) {
                if (t != null) {
                    return t;
                }
            }
            return null;
        }
        return null;
    }


    /**
     * Converts one non-null item to text for the toString overloads.
     */
    public interface Stringfier<T> {
        String toString(T stringItem);
    }

    private static class DefaultStringfier<T> implements Stringfier<T> {
        /**
         * Shared raw instance used by the default overloads; toString below handles nulls itself,
         * so this never receives one there.
         */
        static final Stringfier INST = new DefaultStringfier();

        @Override
        public String toString(T t) {
            return t == null ? "NULL" : t.toString();
        }
    }

    public static <T> String toString(@Nullable Collection<T> items, String quote) {
        return toString(items, quote, ", ");
    }

    public static <T> String toString(@Nullable Collection<T> items, String quote, String separator) {
        return toString(items, quote, separator, DefaultStringfier.INST);
    }

    public static <T> String toString(@Nullable Collection<T> items, String quote, String separator, Stringfier<T> stringfier) {
        // A null collection renders as NULL, while an empty one renders as an empty string.
        if (items == null)
            return "NULL";

        StringBuilder builder = new StringBuilder();

        for (T item : items) {
            // The separator goes before every item except the first. Example: items a, null, b
            // with quote ' and the default separator give 'a', NULL, 'b', with nulls left
            // unquoted.
            if (builder.length() != 0)
                builder.append(separator);

            if (item == null) {
                builder.append("NULL");
            } else {
                builder.append(quote);
                builder.append(stringfier.toString(item));
                builder.append(quote);
            }
        }

        return builder.toString();
    }

    /*********************************
     * Adds the item only in case it is not NULL -
     * Done to avoid redundance of null check before adding the member
     **********************************/
    public static <T> void addIfNotNull(List<T> columns, @Nullable T item) {
        // Nothing is added when item is null.
        if (item != null)
            columns.add(item);
    }

    /*********************************
     * Finds the index of the range in a sorted list that may contain the given value
     **********************************/
    public static <T> int rangeIndexOf(List<? extends Comparable<T>> rangedList, T position, boolean isAsc) {
        if (isAsc) {
            // An exact hit returns its index. Otherwise binarySearch returns minus the insertion
            // point minus one, so -2 - pos is the index of the last element not greater than
            // position, clamped to 0 through size-1. Example: list 10, 20, 30 and position 25 give
            // pos -3 and index 1 (20), while 5 gives index 0.
            int pos = Collections.binarySearch(rangedList, position);
            int memberPos = pos >= 0 ?
                    pos
                    : /*Min*/Math.min(rangedList.size() - 1, /*Max*/Math.max(0, -2 - pos));
            return memberPos;
        } else {
            // Descending order uses the reverse comparator; here -1 - pos is the insertion point
            // itself, the first element below position. Example: list 30, 20, 10 and position 25
            // give pos -2 and index 1 (20). In both branches an empty list returns -1.
            int pos = Collections.binarySearch(rangedList, position, reverseOrder());
            int memberPos = pos >= 0 ?
                    pos
                    : /*Min*/Math.min(rangedList.size() - 1, /*Max*/Math.max(0, -1 - pos));
            return memberPos;
        }
    }

    /*********************************
     * Compares all items in the list
     **********************************/
    public static <T> boolean allEquals(List<T> items) {
        // Reads index 0 first, so the list must not be empty; a single item gives true. Only
        // adjacent pairs are compared, which covers the whole list when equals is transitive.
        T formerItem = items.get(0);
        for (int i = 1; i < items.size(); i++) {
            T item = items.get(i);
            if (formerItem == null ? item != null : !formerItem.equals(item))
                return false;
            formerItem = item;
        }
        return true;
    }

    /***
     * Subtracts one or more items from the given source.
     * @return The resulting list
     */
    public static <T> List<T> minus(List<T> list, T... items) {
        // With nothing to remove, the same list object is returned.
        if (items == null || items.length == 0)
            return list;

        ArrayList<T> newList = new ArrayList<>(list);

        for (T item : items) {
            // ArrayList.remove drops only the first equal occurrence of each given item.
            newList.remove(item);
        }

        // If no item was found, the original list is returned rather than the copy; otherwise the
        // new ArrayList.
        return newList.size() == list.size()
                ? list
                : newList;
    }

    /**
     * Every call returns the same shared comparator, so elements must implement Comparable.
     */
    public static <T> Comparator<T> reverseOrder() {
        return COMPARATOR;
    }

    /*********************************
     * Find the first non NULL item of the list
     **********************************/
    @Nullable
    public static <T> T firstNotNull(List<T> partitions) {
        // Java selects this overload for List arguments, so a null list typed as List throws
        // NullPointerException here rather than returning null.
        for (int i = 0; i < partitions.size(); i++) {
            T t = partitions.get(i);
            if (t != null)
                return t;
        }
        return null;
    }

    /**
     * Matches by reference, not equals, so an equal but distinct object is not found.
     */
    public static <T> boolean containsIdentity(List<T> vGeneratedColumns, T column) {
        for (int i = 0; i < vGeneratedColumns.size(); i++) {
            if (column == vGeneratedColumns.get(i))
                return true;
        }
        return false;
    }

    /**
     * fromIndex equal to toIndex is accepted and means an empty range.
     */
    public static void subListRangeCheck(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        if (toIndex > size)
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        if (fromIndex > toIndex)
            throw new IllegalArgumentException("fromIndex(" + fromIndex +
                    ") > toIndex(" + toIndex + ")");
    }

    /**
     * Raw-typed HashSet; add returning false means some item occurs twice by equals and hashCode.
     */
    public static boolean hasDuplicate(Collection collection) {
        Set items = new HashSet();
        for (Object item : collection) {
            if (!items.add(item))
                return true;
        }
        return false;
    }

    /**
     * A negative or too-large index gives the fallback instead of throwing; a stored null still
     * comes back as null.
     */
    public static <T> T getSafe(List<T> list, int idx, @Nullable T outofBounds) {
        return idx < 0 || idx >= list.size()
                ? outofBounds : list.get(idx);
    }

    public static <T> boolean matchesForAll(Stream<T> stream, Predicate<? super T> matches) {
        // Looks for a counterexample and consumes the stream; an empty stream gives true.
        Optional<T> found = stream
                .filter(t -> !matches.test(t))
                .findFirst();
        return !found.isPresent();
    }

    /**
     * Copies in iteration order until the array is full; extra items are dropped, unfilled slots
     * keep their old values, and the same array is returned.
     */
    public static <T> T[] copy(Iterable<T> collection, T[] array) {
        int maxSize = array.length;

        int i = 0;
        for (T t : collection) {
            if (i >= maxSize)
                break;

            array[i++] = t;
        }

        return array;
    }

    /**
     * Eager copy into a new ArrayList; the iterable must not be null.
     */
    public static <T> ArrayList<T> list(Iterable<T> iterable) {
        ArrayList<T> list = new ArrayList<>();
        for (T t : iterable) {
            list.add(t);
        }
        return list;
    }

    public static <T> boolean emptyOrWithNulls(@Nullable List<T> list) {
        // True for a null or empty list, or when the first item is null and every item equals it,
        // meaning all are null; because && binds tighter than ||, a non-null first item skips
        // allEquals.
        return CdCollections.isEmpty(list)
                || CdCollections.first(list) == null && allEquals(list);
    }

    public static <T> Collection<T> join(List<T> list, T newElements) {
        // Copies the list and appends one element, leaving the input list unchanged.
        ArrayList<T> newList = new ArrayList<>(list);
        newList.add(newElements);
        return newList;
    }

}
