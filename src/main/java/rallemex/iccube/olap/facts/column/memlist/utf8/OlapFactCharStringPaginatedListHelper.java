/*
 * Stores a growing list of strings in one shared char array, each value's chars followed by the
 * CHAR_ZERO terminator, with a parallel list of start offsets indexed by row id. Values are
 * appended through addNewValue and then read, hashed, scanned linearly by lookup, or located
 * through a caller-supplied sorted index by the two binary searches. Every read starts from
 * positions and walks the array until the terminator. A null is stored as the single NULL_CHAR
 * followed by the terminator, and entries are never rewritten once added.
 */
package rallemex.iccube.olap.facts.column.memlist.utf8;

import rallemex.common.collection.CdCharArrayList;
import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdCharUtils;
import rallemex.iccube.olap.facts.column.columns.IOlapFactExtraComparator;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.jetbrains.annotations.Nullable;

public class OlapFactCharStringPaginatedListHelper {
    /**
     * Terminator written after every value; readers and comparisons treat a char equal to it as
     * the end of the stored string.
     */
    private static final char CHAR_ZERO = Character.MIN_VALUE + 3200;

    // marker stored in place of a null value
    private static final char NULL_CHAR = '\udc80';

    /**
     * All values back to back, each closed by CHAR_ZERO; only ever appended to.
     */
    private final CdCharArrayList array;
    /**
     * Start offset in array of each row in insertion order, so a row id is an index into this
     * list.
     */
    private final IntArrayList positions;

    public OlapFactCharStringPaginatedListHelper() {
        array = new CdCharArrayList();
        positions = new IntArrayList();
    }

    /**
     * Records the current array size as the new row's start, then appends its chars (or NULL_CHAR)
     * and the terminator; e.g. adding "ab" then null to an empty helper gives positions [0, 3] and
     * array a, b, CHAR_ZERO, NULL_CHAR, CHAR_ZERO.
     */
    public void addNewValue(@Nullable String val) {
        positions.add(array.size());
        if (val != null) {
            char[] asChars = val.toCharArray();
            array.add(asChars);
        } else {
            array.add(NULL_CHAR);
        }
        array.add(CHAR_ZERO);
    }

    public String getValueAsObject(int dataHandlerIdx) {
        int pos = positions.getInt(dataHandlerIdx);
        // getLength is given the terminator so that size covers only this row's chars.
        int size = array.getLength(pos, CHAR_ZERO);
        // A one-char entry holding NULL_CHAR marks a null, so null is returned rather than a
        // one-char string.
        if (size == 1 && array.getData()[pos] == NULL_CHAR) {
            return null;
        }

        String value = new String(array.getData(), pos, size);
        return value;
    }

    /**
     * Returns -1 for a null entry; otherwise the first char's hash plus 31 times the hash of each
     * later char, summed with int overflow wrapping.
     */
    public int hashCode(int dataHandlerIdx) {
        int pos = positions.getInt(dataHandlerIdx);
        int size = array.getLength(pos, CHAR_ZERO);
        if (size == 1 && array.getData()[pos] == NULL_CHAR) {
            return -1;
        }

        char[] data = array.getData();
        int hashcode = Character.hashCode(data[pos]);
        for (int i = pos + 1; i < pos + size; i++) {
            hashcode += literalLengthMultiplication(Character.hashCode(data[i]));
        }
        return hashcode;
    }

    /**
     * (n << 5) - n is 32n - n, i.e. 31n; e.g. 'b' (98) gives 3038.
     */
    private static int literalLengthMultiplication(int n) {
        return (n << 5) - n;
    }

    /**
     * Stored values can't be replaced in place; this always throws.
     */
    public void setValueAsObject(int rowId, String value) {
        throw new CdProgrammingException("internal error: operation not supported");
    }

    public void trimToSize() {
        array.trimToSize();
        positions.trim();
    }

    public long sizeOf() {
        long size = 0;
        return size;
    }

    /**
     * Every added value appends at least a terminator, so an empty array means no rows were added.
     */
    public boolean isEmpty() {
        return array.isEmpty();
    }

    public int size() {
        return positions.size();
    }

    /**
     * Linear scan from start for the first row whose chars equal the string exactly; -1 when start
     * is out of range, the value isn't a String, or no row matches.
     */
    public int lookup(Comparable lookupValue, int start) {
        int size = positions.size();
        if (start < 0 || start >= size || !(lookupValue instanceof String)) {
            return -1;
        }
        String lookupString = (String) lookupValue;

        // TODO use a map ...
        for (int idx = start; idx < size; idx++) {
            char[] data = array.getData();
            int pos = positions.getInt(idx);
            if (equals(lookupString, data, pos)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * sortList must hold row ids ordered by the same case-insensitive comparison; returns the
     * index in sortList (not the row id) on a match, or -(insertion point) - 1 when absent, as
     * Arrays.binarySearch does.
     */
    public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String lookupName) {
        int low = 0;
        int high = sortList.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int misKeySortedIdx = sortList.getInt(mid);
            int pos = positions.getInt(misKeySortedIdx);
            int comp = compareToIgnoreCase(lookupName, pos);
            if (comp > 0) {
                low = mid + 1;
            } else if (comp < 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -low - 1;
    }

    /**
     * Compares the lookup with the stored chars at pos one char at a time through CdCharUtils; a
     * stored value that ends first gives 1, one that continues past the lookup gives -1, and 0
     * only when the terminator follows the last matched char.
     */
    private int compareToIgnoreCase(String lookup, int pos) {
        char[] data = array.getData();
        int lookupLength = lookup.length();
        for (int i = 0; i < lookupLength; i++) {
            char c1 = lookup.charAt(i);
            if (pos >= data.length) {
                return 1;
            }
            char c2 = data[pos];
            if (c2 == CHAR_ZERO) {
                return 1;
            }
            int cmp = CdCharUtils.compareToIgnoreCase(c1, c2);
            if (cmp != 0) {
                return cmp;
            }
            pos++;
        }

        if (pos >= data.length) {
            return -1;
        }
        if (data[pos] == CHAR_ZERO) {
            return 0;
        }
        return -1;
    }

    /**
     * Same result encoding as binarySearchIgnoreCase but case-sensitive; a non-String key yields
     * Integer.MIN_VALUE without searching.
     */
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        if (compKey instanceof String) {
            char[] value = getChars((String) compKey);
            int low = 0;
            int high = sortList.size() - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.getInt(mid);
                int pos = positions.getInt(misKeySortedIdx);
                int comp = compareTo(value, pos);

                // at same level in the mdx tree => big grained comparison at first, then finer at the next level in tree
                if (comp == 0 && extraComparator != null) {
                    // Equal strings are then ordered by the other columns for this row id.
                    comp = extraComparator.compareOtherColumns(misKeySortedIdx);
                }

                if (comp > 0) {
                    low = mid + 1;
                } else if (comp < 0) {
                    high = mid - 1;
                } else {
                    return mid; // key found
                }
            }
            return -low - 1;  // key not found.
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Case-sensitive comparison of value against the row's stored string, using the sign
     * convention of compareTo below.
     */
    public int compareToValueForCompare(char[] value, int rowId) {
        int pos = positions.getInt(rowId);

        // cmp lhs with rhs
        return compareTo(value, pos);
    }

    public char[] getChars(String value) {
        return value.toCharArray();
    }

    /**
     * Returns lookup minus stored at the first differing char, 1 if the stored string ends first,
     * -1 if it is longer, 0 when equal; a null lookup equals only an empty stored value. E.g. "ab"
     * against stored "abc" matches two chars, then finds 'c' instead of the terminator and returns
     * -1.
     */
    private int compareTo(char[] lookupValue, int pos) {
        char[] data = array.getData();
        if (lookupValue == null) {
            return data[pos] == CHAR_ZERO ? 0 : -1;
        }
        for (int i = 0; i < lookupValue.length; i++) {
            char value = data[pos];
            char lookupC = lookupValue[i];
            int comp = lookupC - value;
            if (comp != 0) {
                // A stored terminator at the difference means the stored value is a prefix of the
                // lookup, so it sorts first.
                return value == CHAR_ZERO ? 1 : comp;
            }
            pos++;
        }
        return data[pos] == CHAR_ZERO ? 0 : -1;
    }

    /**
     * Reads past the end of data as the terminator so the last value can't overrun; the match
     * succeeds only when a real terminator follows the last compared char.
     */
    private static boolean equals(String lookupString, char[] data, int pos) {
        int thisStringPos = pos;

        int lookupStringLen = lookupString.length();
        int lookupStringPos = 0;
        for (; lookupStringPos < lookupStringLen; lookupStringPos++) {
            char c1 = lookupString.charAt(lookupStringPos);
            char c2 = (thisStringPos < data.length) ?
                    data[thisStringPos++]
                    : CHAR_ZERO;
            if (c1 != c2) {
                return false;
            }
        }
        return ((thisStringPos < data.length) && data[thisStringPos] == CHAR_ZERO);
    }

    /**
     * True when compareToIgnoreCase reports the row's value and name as equal.
     */
    public boolean equalsIgnoreCase(int rowId, String name) {
        return compareToIgnoreCase(name, positions.getInt(rowId)) == 0;
    }

}
