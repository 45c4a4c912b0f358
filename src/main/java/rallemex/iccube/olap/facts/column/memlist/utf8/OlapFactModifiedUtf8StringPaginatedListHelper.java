/*
 * Keeps an append-only column of strings as modified UTF-8 bytes split across pages, each page
 * pairing a byte list of zero-terminated values with an int list of per-row byte offsets, while
 * startPosition holds the first row id of each page. addNewValue writes into the last page and
 * opens a new one once it grows past LIMIT_BYTES. Every reader maps a row id to its page with
 * getPage, subtracts that page's first row id, and reads the offset from which the bytes start.
 * Comparisons decode stored bytes on the fly against a Java string, and the binary searches walk a
 * caller's sorted row-id list. The Factory supplies each page's lists, including when restore
 * rebuilds them in the order save wrote them.
 */
package rallemex.iccube.olap.facts.column.memlist.utf8;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.olap.OlapConfiguration;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdModifiedUTF8StringUtils;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.facts.column.columns.IOlapFactExtraComparator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactByteList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;

import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class OlapFactModifiedUtf8StringPaginatedListHelper {
    /**
     * Supplies the empty int and byte lists for each new page, both at construction, on page
     * rollover and during restore.
     */
    public interface Factory {
        IOlapFactIntList createInt();

        IOlapFactByteList createBytes();
    }

    /**
     * Lowercase form of each char 0..127, computed once so single-byte chars need no Character
     * call while comparing.
     */
    private static final char[] LOWER_CASE_MAP = new char[128];

    static {
        for (int ii = 0; ii < LOWER_CASE_MAP.length; ii++) {
            LOWER_CASE_MAP[ii] = Character.toLowerCase((char) ii);
        }
    }

    private static final int LIMIT_BYTES = OlapConfiguration.LIST_UTF8_LIMIT_BYTES;
    /**
     * Shallow size of an instance, computed on the first sizeOf call and shared by every instance
     * afterwards; -1 means not yet computed.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final Factory factory;
    /**
     * positions, modifiedUTF8 and startPosition are parallel: index i of each describes the same
     * page, and startPosition[0] is 0.
     */
    private IOlapFactIntList[] positions;
    private IOlapFactByteList[] modifiedUTF8;
    private int[] startPosition;

    public OlapFactModifiedUtf8StringPaginatedListHelper(Factory factory) {
        this.factory = factory;

        positions = new IOlapFactIntList[]{factory.createInt()};
        modifiedUTF8 = new IOlapFactByteList[]{factory.createBytes()};
        startPosition = new int[]{0};
    }

    public void cleanupResources(OlapFileCleaner cleaner) {
        for (int i = 0; i < positions.length; i++) {
            positions[i].cleanupResources(cleaner);
        }
        for (int i = 0; i < modifiedUTF8.length; i++) {
            modifiedUTF8[i].cleanupResources(cleaner);
        }
    }

    public int getBufferCount() {
        return -1;
    }

    /**
     * Stores the byte offset of the new row, then its encoded bytes, passing 0, the byte all
     * readers treat as a terminator. The check runs after the add, so the value that crosses
     * LIMIT_BYTES stays on the old page; the new page then starts at the old start plus its row
     * count, e.g. a first page of 1000 rows gives startPosition [0, 1000].
     */
    public void addNewValue(@Nullable String val) {
        int lastArray = positions.length - 1;
        IOlapFactByteList byteList = modifiedUTF8[lastArray];
        positions[lastArray].add(byteList.size());
        byteList.add(CdModifiedUTF8StringUtils.toModifiedUTF8(val, (byte) 0));

        if (byteList.size() > LIMIT_BYTES) {
            positions = Arrays.copyOf(positions, positions.length + 1);
            modifiedUTF8 = Arrays.copyOf(modifiedUTF8, modifiedUTF8.length + 1);
            startPosition = Arrays.copyOf(startPosition, startPosition.length + 1);
            startPosition[startPosition.length - 1] = startPosition[startPosition.length - 2] + positions[startPosition.length - 2].size();
            positions[positions.length - 1] = factory.createInt();
            modifiedUTF8[modifiedUTF8.length - 1] = factory.createBytes();
        }
    }

    /**
     * Returns the row's stored bytes as read by getQuick from its offset, with 0 given as the
     * terminator.
     */
    public byte[] getUnderlyingHackValue(int rowId) {
        int pageIdx = getPage(rowId);
        int pos = positions[pageIdx].getQuick(rowId - startPosition[pageIdx]);
        byte[] utf8 = modifiedUTF8[pageIdx].getQuick(pos, (byte) 0);
        return utf8;
    }

    @Nullable
    public String getValueAsObject(int rowId) {
        int pageIdx = getPage(rowId);
        int pos = positions[pageIdx].getQuick(rowId - startPosition[pageIdx]);
        byte[] utf8 = modifiedUTF8[pageIdx].getQuick(pos, (byte) 0);
        String value = CdModifiedUTF8StringUtils.toString(utf8);
        return value;
    }

    /**
     * Hash of the encoded bytes via Arrays.hashCode, so it differs from String.hashCode of the
     * same value.
     */
    public int hashCode(int rowId) {
        int pageIdx = getPage(rowId);
        int pos = positions[pageIdx].getQuick(rowId - startPosition[pageIdx]);
        byte[] utf8 = modifiedUTF8[pageIdx].getQuick(pos, (byte) 0);
        return Arrays.hashCode(utf8);
    }

    /**
     * Finds the last page whose first row id is at most pos. With startPosition [0, 1000, 2500]
     * and pos 1200, binarySearch returns -3 (insertion point 2) and -(-3) - 2 gives page 1; pos
     * 1000 matches exactly and gives page 1.
     */
    private int getPage(int pos) {
        if (startPosition.length == 1) {
            return 0;
        }
        int idx = Arrays.binarySearch(startPosition, pos);
        return idx >= 0 ? idx : -idx - 2;
    }

    public void trimToSize() {
        for (int i = 0; i < positions.length; i++) {
            positions[i].trimToSize();
        }
        for (int i = 0; i < modifiedUTF8.length; i++) {
            modifiedUTF8[i].trimToSize();
        }
    }

    /**
     * Cached shallow size plus the size reported by every page's lists.
     */
    public long sizeOf() {
        long size;
        if (SHALLOW_SIZE_OF != -1) {
            size = SHALLOW_SIZE_OF;
        } else {
            size = SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this);
        }

        for (int i = 0; i < positions.length; i++) {
            size += positions[i].sizeOf();
        }
        for (int i = 0; i < modifiedUTF8.length; i++) {
            size += modifiedUTF8[i].sizeOf();
        }

        return size;
    }

    public long sizeOfFiles() {
        long size = 0;

        for (int i = 0; i < positions.length; i++) {
            size += positions[i].sizeOfFiles();
        }
        for (int i = 0; i < modifiedUTF8.length; i++) {
            size += modifiedUTF8[i].sizeOfFiles();
        }

        return size;
    }

    /**
     * Sums the row counts of all pages.
     */
    public int size() {
        int size = 0;
        for (int i = 0; i < positions.length; i++) {
            size += positions[i].size();
        }
        return size;
    }

    /**
     * Rows always go to page 0 until it passes the limit, so an empty first page means no rows at
     * all.
     */
    public boolean isEmpty() {
        return positions.length == 0 || positions[0].isEmpty();
    }

    /**
     * Encodes the lookup once, then scans rows from start for the first exact byte match; -1 when
     * start is out of range, the value isn't a String, or nothing matches.
     */
    public int lookup(Comparable lookupValue, int start) {
        int size = size();
        if (start < 0 || start >= size || !(lookupValue instanceof String)) {
            return -1;
        }
        String lookupString = (String) lookupValue;
        byte[] lookupUTF8 = CdModifiedUTF8StringUtils.toModifiedUTF8(lookupString);

        // TODO use a map ...
        for (int idx = start; idx < size; idx++) {
            if (equals(lookupUTF8, idx)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Compares every byte of values with the stored bytes from the row's offset, reading 0 past
     * the end of the page, and then requires the next stored byte to be the 0 terminator.
     */
    private boolean equals(byte[] values, int rowId) {
        int pageIdx = getPage(rowId);
        int posInUTF = (pageIdx == 0) ? rowId : rowId - startPosition[pageIdx];
        int pos = positions[pageIdx].getQuick(posInUTF);
        IOlapFactByteList bytes = modifiedUTF8[pageIdx];
        int utf8size = bytes.size();

        int valuesPos = 0;
        for (; valuesPos < values.length; valuesPos++) {
            byte b1 = values[valuesPos];
            byte b2 = (pos < utf8size) ?
                    bytes.getQuick(pos++)
                    : 0;
            if (b1 != b2) {
                return false;
            }
        }
        return ((pos < bytes.size()) && bytes.getQuick(pos) == 0);
    }

    /**
     * sortList must hold row ids ordered by compareTo; returns the index in sortList on a match,
     * or -(insertion point) - 1 when absent.
     */
    public int binarySearch(CdPaginatedIntList sortList, String compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        int low = 0;
        int high = sortList.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int misKeySortedIdx = sortList.getInt(mid);
            int comp = compareTo(compKey, misKeySortedIdx);
            // at same level in the mdx tree => big grained comparison at first, then finer at the next level in tree
            if (comp == 0 && extraComparator != null) {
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

    public byte[] getModifiedUtf8(String value) {
        return CdModifiedUTF8StringUtils.toModifiedUTF8(value);
    }

    public int compareToModifiedUtf8(String value, int rowId) {
        return compareTo(value, rowId);
    }

    /**
     * Compares the lookup with the row's stored string one UTF-16 char at a time, returning lookup
     * char minus stored char at the first difference. A stored null is recognised by its
     * three-byte pattern: a null lookup equals only it (0, otherwise -1), and a stored null sorts
     * before any non-null lookup (1).
     */
    private int compareTo(String lookup, int rowId) {
        int pageIdx = getPage(rowId);
        int posInUTF = (pageIdx == 0) ? rowId : rowId - startPosition[pageIdx];
        int pos = positions[pageIdx].getQuick(posInUTF);
        IOlapFactByteList bytes = modifiedUTF8[pageIdx];
        int utf8size = bytes.size();

        boolean isNull = pos + 2 < utf8size
                && bytes.getQuick(pos) == (byte) 0xdc // null value
                && bytes.getQuick(pos + 1) == (byte) 0x80 // null value
                && bytes.getQuick(pos + 2) == 0; // string terminator
        if (lookup == null) {
            return isNull ? 0 : -1;
        }
        if (isNull) {
            return 1;
        }

        int i = 0;
        // The loop ends either when the lookup is used up or when the page's bytes run out.
        for (; i < lookup.length() && pos < utf8size; i++) {
            int cUTF8 = bytes.getQuick(pos++) & 0xff;
            if (cUTF8 == 0) {
                // The stored value ended before the lookup, so it sorts first.
                return 1;
            }

            // 0xxxxxxx
            // 110xxxxx
            // 1110xxxx
            char lookupCharUTF16 = lookup.charAt(i);
            int comp;
            if (cUTF8 <= 0x7f) {
                // 0xxxxxxx
                char cUTF16 = (char) cUTF8;
                comp = lookupCharUTF16 - cUTF16;
            } else {
                // 110xxxxx
                // 1110xxxx
                char cUTF16 = toUTF16(bytes, pos, cUTF8);
                comp = lookupCharUTF16 - cUTF16;
                pos++;
                if (cUTF8 >> 4 == 0xE) {
                    pos++;
                }
            }
            if (comp != 0) {
                return comp;
            }
        }

        // Running past the page end is treated as a stored value shorter than the lookup.
        if (pos >= utf8size) {
            return 1;
        }
        if (bytes.getQuick(pos) == 0) {
            return 0;
        }
        // The lookup is used up but no terminator follows, so the stored value is longer and sorts
        // after it.
        if (i >= lookup.length()) {
            return -1;
        }
        return 1;
    }

    /**
     * Builds the char from the lead byte c1 and the continuation bytes at pos; masking with 0x3F
     * drops the sign that getQuick's byte carries. E.g. bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 =
     * 0xE9. Lead bytes whose top four bits aren't 1100, 1101 or 1110 throw.
     */
    private char toUTF16(IOlapFactByteList bytes, int pos, int c1) {
        switch (c1 >> 4) {
            case 12:
            case 13: {
                int c2 = bytes.getQuick(pos);
                // 110xxxxx  10xxxxxx
                char ch = (char) (((c1 & 0x1F) << 6)
                        | (c2 & 0x3F));
                return ch;
            }
            case 14: {
                // 1110xxxx  10xxxxxx  10xxxxxx
                int c2 = bytes.getQuick(pos);
                int c3 = bytes.getQuick(pos + 1);
                char ch = (char) (((c1 & 0x0F) << 12) | ((c2 & 0x3F) << 6)
                        | (c3 & 0x3F));
                return ch;
            }
            default:
                throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /**
     * Same result encoding as binarySearch, but sortList must be ordered by compareWordIgnoreCase
     * and no extra comparator breaks ties.
     */
    public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String lookupName) {
        int low = 0;
        int high = sortList.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int misKeySortedIdx = sortList.getInt(mid);
            int comp = compareWordIgnoreCase(lookupName, misKeySortedIdx);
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

    public boolean equalsIgnoreCase(int rowId, String name) {
        return compareWordIgnoreCase(name, rowId) == 0;
    }

    /**
     * Follows compareTo step by step but folds case. Single-byte chars compare the lowercased
     * lookup char with LOWER_CASE_MAP. Multi-byte chars compare lowercase forms first and, only if
     * those differ, uppercase forms, so a pair that matches in either case counts as equal; on a
     * mismatch the uppercase difference is returned.
     */
    private int compareWordIgnoreCase(String lookup, int rowId) {
        int pageIdx = getPage(rowId);
        int posInUTF = (pageIdx == 0) ? rowId : rowId - startPosition[pageIdx];
        int pos = positions[pageIdx].getQuick(posInUTF);
        IOlapFactByteList bytes = modifiedUTF8[pageIdx];
        int utf8size = bytes.size();

        boolean isNull = pos + 2 < utf8size
                && bytes.getQuick(pos) == (byte) 0xdc // null value
                && bytes.getQuick(pos + 1) == (byte) 0x80 // null value
                && bytes.getQuick(pos + 2) == 0; // string terminator
        if (lookup == null) {
            return isNull ? 0 : -1;
        }
        if (isNull) {
            return 1;
        }

        int i = 0;
        for (; i < lookup.length() && pos < utf8size; i++) {
            int cUTF8 = bytes.getQuick(pos++) & 0xff;
            if (cUTF8 == 0) {
                return 1;
            }

            // 0xxxxxxx
            // 110xxxxx
            // 1110xxxx
            int comp;
            if (cUTF8 <= 0x7f) {
                // 0xxxxxxx
                char v = Character.toLowerCase(lookup.charAt(i));
                char c = LOWER_CASE_MAP[cUTF8];
                comp = v - c;
            } else {
                // 110xxxxx
                // 1110xxxx
                // compares lower case first, then upper case
                char v = Character.toLowerCase(lookup.charAt(i));
                char c = toExtendedIgnoreCase(bytes, true, pos, cUTF8);
                comp = v - c;
                if (comp != 0) {
                    v = Character.toUpperCase(lookup.charAt(i));
                    c = toExtendedIgnoreCase(bytes, false, pos, cUTF8);
                    comp = v - c;
                }
                pos++;
                if (cUTF8 >> 4 == 0xE) {
                    pos++;
                }
            }
            if (comp != 0) {
                return comp;
            }
        }

        if (pos >= utf8size) {
            return 1;
        }
        if (bytes.getQuick(pos) == 0) {
            return 0;
        }
        if (i >= lookup.length()) {
            return -1;
        }
        return 1;
    }

    /**
     * Decodes like toUTF16, then returns the lowercase or uppercase form depending on lowerCase.
     */
    private char toExtendedIgnoreCase(IOlapFactByteList bytes, boolean lowerCase, int pos, int c1) {
        switch (c1 >> 4) {
            case 12:
            case 13: {
                int c2 = bytes.getQuick(pos);
                // 110xxxxx  10xxxxxx
                char ch = (char) (((c1 & 0x1F) << 6)
                        | (c2 & 0x3F));
                return lowerCase ? Character.toLowerCase(ch) : Character.toUpperCase(ch);
            }
            case 14: {
                // 1110xxxx  10xxxxxx  10xxxxxx
                int c2 = bytes.getQuick(pos);
                int c3 = bytes.getQuick(pos + 1);
                char ch = (char) (((c1 & 0x0F) << 12) | ((c2 & 0x3F) << 6)
                        | (c3 & 0x3F));
                return lowerCase ? Character.toLowerCase(ch) : Character.toUpperCase(ch);
            }
            default:
                throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /**
     * Aggregates rows startRowId inclusive to endRowId exclusive, one getValueAsObject decode per
     * row.
     */
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        for (int rowId = startRowId; rowId < endRowId; rowId++) {
            aggregatePoint(aggregator, rowId);
        }
    }

    /**
     * Only the first len entries of rowIds are used.
     */
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row++) {
            aggregatePoint(aggregator, rowIds[row]);
        }
    }

    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        String value = getValueAsObject(rowId);
        OlapScalarEntity scalar = createScalarEntity(value);
        aggregator.aggregate(scalar);
    }

    /**
     * A null value becomes OlapEmptyEntity.INSTANCE instead of a string entity.
     */
    private OlapScalarEntity createScalarEntity(@Nullable String value) {
        if (value != null) {
            return new OlapStringEntity<>(value);
        }
        return OlapEmptyEntity.INSTANCE;
    }

    /**
     * Stored values can't be replaced in place; this always throws.
     */
    public void setValueAsObject(int rowId, @Nullable String value) {
        throw new CdProgrammingException("internal error: operation not supported");
    }

    /**
     * Writes nothing when the context is cancelling. Otherwise the format is startPosition's
     * length (or -1) and its ints, then the page count and each int list, then the page count and
     * each byte list; restore reads exactly this order.
     */
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        if (context.isCancelling()) {
            return;
        }

        out.writeInt(startPosition == null ? -1 : startPosition.length);
        if (startPosition != null) out.writeInts(startPosition);

        out.writeInt(positions == null ? -1 : positions.length);
        if (positions != null) {
            for (IOlapFactIntList list : positions) {
                list.save(context, out);
            }
        }

        out.writeInt(modifiedUTF8 == null ? -1 : modifiedUTF8.length);
        if (modifiedUTF8 != null) {
            for (IOlapFactByteList list : modifiedUTF8) {
                list.save(context, out);
            }
        }
    }

    /**
     * Reads the layout written by save, creating each page's lists through the factory before
     * restoring their content; a -1 count leaves the current array as it is.
     */
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        if (context.isCancelling()) {
            return;
        }

        int startPositionLen = in.readInt();
        if (startPositionLen != -1) {
            startPosition = new int[startPositionLen];
            in.readInts(startPosition);
        }

        int positionsLen = in.readInt();
        if (positionsLen != -1) {
            positions = new IOlapFactIntList[positionsLen];
            for (int ii = 0; ii < positions.length; ii++) {
                positions[ii] = factory.createInt();
                positions[ii].restore(context, in);
            }
        }

        int modifiedUTF8Len = in.readInt();
        if (modifiedUTF8Len != -1) {
            modifiedUTF8 = new IOlapFactByteList[modifiedUTF8Len];
            for (int ii = 0; ii < modifiedUTF8.length; ii++) {
                modifiedUTF8[ii] = factory.createBytes();
                modifiedUTF8[ii].restore(context, in);
            }
        }
    }
}
