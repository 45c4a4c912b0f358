package rallemex.common.collection;

import it.unimi.dsi.fastutil.chars.CharArrayList;

/**
 * Growable char array with direct access to its backing array, for values stored back to back.
 */
public class CdCharArrayList extends CharArrayList {

    public void add(char[] chars) {
        // Appends at the end.
        addElements(size, chars, 0, chars.length);
    }

    /**
     * The backing array; it can be longer than size().
     */
    public char[] getData() {
        // Writes through it are seen by the list until it grows and replaces the array.
        return a;
    }

    /**
     * Number of chars from pos up to (not including) the first terminator, or up to the end.
     */
    public int getLength(int pos, char terminator) {
        int end = pos;
        // A pos at or past size gives 0.
        while (end < size && a[end] != terminator) {
            end++;
        }
        return end - pos;
    }

    public void trimToSize() {
        trim();
    }
}
