/*
 * Holds the member keys of one level column by column: each key part has its own fact column, and
 * row N across all columns forms the key stored at data handler index N. The first addValue fixes
 * the part types through init, which builds the columns and a copy of them ordered by each
 * column's sort order, with sortedKeysOrder mapping each position back to its key-part index.
 * Readers rebuild member keys, raw key values or comparable keys from a row. Lookups turn a key
 * into its compare form and binary search a sorted list of row indexes, comparing parts in sort
 * order. sort produces such a row ordering and logs a diagnostic dump if the comparator fails.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdArrays;
import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.member.OlapNoValueMemberKey;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.IOlapFactExtraComparator;
import rallemex.iccube.olap.facts.column.columns.OlapFactMemberKeyColumnId;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class OlapMemoryKeyColumn {

    /** underlying fact keys */
    private IOlapFactColumn[] keys;

    /*
     * Key columns ordered by their sort order; sortedKeysOrder maps each
     * position back to the index in keys.
     */
    private IOlapFactColumn[] sortedKeys;
    private Integer[] sortedKeysOrder;
    /**
     * The shallow size of an instance is the same for every instance, so it is computed on the
     * first sizeOf call and cached in this static field; -1 means not yet computed.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final IOlapFactListFactory listFactory;
    private final OlapLevel level;
    /**
     * Null until init, and stays null when the first key carries no types; then no columns exist
     * and getValue reports the no-value key.
     */
    private OlapBuilderInputType[] types;

    public OlapMemoryKeyColumn(IOlapFactListFactory listFactory, OlapLevel level) {
        this.listFactory = listFactory;
        this.level = level;
    }

    public int size() {
        // addValue grows all part columns together, so the first column's length is the row count;
        // zero before any columns exist.
        return keys == null ? 0 : keys[0].size();
    }

    public long sizeOf() {
        // The columns are counted once through keys; sortedKeys is a clone of the keys array and
        // holds the same column objects, so only that array itself is added.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        if (keys != null) {
            for (IOlapFactColumn key : keys) {
                size += key.sizeOf();
            }
        }
        if (sortedKeys != null) {
            size += CdRamUsageEstimator.shallowSizeOf(sortedKeys);
        }
        return size;
    }

    public int getPartCount() {
        // Number of key parts, e.g. 2 for a two-part composite key; zero before init or when no
        // types were given.
        return types == null ? 0 : types.length;
    }

    @Nullable
    public OlapBuilderInputType[] getTypes() {
        return types;
    }

    public byte @Nullable [] getUnderlyingHackValue(int dataHandlerIdx) {
        // Only a single-part key exposes the raw stored bytes of its column; composite keys return
        // null, and sort prints these bytes in its failure dump.
        if (keys.length == 1) {
            return keys[0].getUnderlyingHackValue(dataHandlerIdx);
        }
        return null;
    }

    public OlapMemberKey getValue(int dataHandlerIdx) {
        // Rebuilds the member key at a row. A null in any part column marks a row added from the
        // no-value key, so the whole key is reported as the no-value key rather than as a partial
        // key.
        if (types == null) {
            return OlapNoValueMemberKey.INSTANCE;
        }
        if (keys.length == 1) {
            Comparable value = keys[0].getValueAsObject(dataHandlerIdx);
            if (value == null) {
                return OlapNoValueMemberKey.INSTANCE;
            }
            return OlapMemberKey.create(types[0], value);
        }
        Comparable[] values = new Comparable[types.length];
        for (int i = 0; i < keys.length; i++) {
            IOlapFactColumn column = keys[i];
            Comparable value = column.getValueAsObject(dataHandlerIdx);
            if (value == null) {
                return OlapNoValueMemberKey.INSTANCE;
            }
            values[i] = value;
        }
        return OlapMemberKey.create(types, values);
    }

    /**
     * Composite keys only: returns the raw part values in key-part order and treats a null part as
     * a programming error, unlike getValue, which maps it to the no-value key.
     */
    public Comparable[] getKeyValues(int dataHandlerIdx) {
        if (types == null || keys.length == 1) {
            throw new CdProgrammingException();
        }
        Comparable[] values = new Comparable[types.length];
        for (int i = 0; i < keys.length; i++) {
            IOlapFactColumn column = keys[i];
            Comparable value = column.getValueAsObject(dataHandlerIdx);
            if (value == null) {
                throw new CdProgrammingException();
            }
            values[i] = value;
        }
        return values;
    }

    /**
     * Single-part keys only; a null stored value is rejected rather than reported as no value.
     */
    public OlapBuilderInputType getKeyType(int dataHandlerIdx) {
        if (types == null || keys.length != 1) {
            throw new CdProgrammingException();
        }
        Comparable value = keys[0].getValueAsObject(dataHandlerIdx);
        if (value == null) {
            throw new CdProgrammingException();
        }
        return types[0];
    }

    public Object getKeyValue(int dataHandlerIdx) {
        // Returns a Comparable for single-part keys and a Comparable[] for composite ones, the
        // same shapes binarySearchByKeyValues casts to.
        if (keys.length == 1) {
            return getKeySingleValue(dataHandlerIdx);
        }
        return getKeyValues(dataHandlerIdx);
    }

    public Comparable getKeySingleValue(int dataHandlerIdx) {
        if (types == null || keys.length != 1) {
            throw new CdProgrammingException();
        }
        Comparable value = keys[0].getValueAsObject(dataHandlerIdx);
        // A null single value comes back as the no-value key instance, which sortKeyComparator
        // checks for and replaces with null.
        if (value == null) {
            return OlapNoValueMemberKey.INSTANCE;
        }
        return value;
    }

    public Comparable getComparableKey(int dataHandlerIdx) {
        if (types == null) {
            throw new CdProgrammingException();
        }
        // Single-part keys return the raw value, which may be null; composite keys wrap all parts
        // in a CdComparableArray, and getKeyValues throws there if any part is null.
        if (types.length == 1) {
            return keys[0].getValueAsObject(dataHandlerIdx);
        }
        return new CdComparableArray(getKeyValues(dataHandlerIdx));
    }

    public void addValue(OlapMemberKey key) {
        // The first key added decides the part types and builds the columns.
        if (keys == null) {
            init(key.getTypes());
        }
        if (types != null) {
            // The no-value key still takes a row: a null goes into every part column, so row
            // indexes stay aligned across columns.
            if (key == OlapNoValueMemberKey.INSTANCE) {
                for (int i = 0; i < keys.length; i++) {
                    keys[i].addNewValue(null);
                }
            } else {
                Object keyValue = key.asJavaNativeValue();
                if (keys.length == 1) {
                    keys[0].addNewValue(keyValue);
                } else {
                    // For a composite key the native value is an array with one element per part,
                    // in key-part order.
                    Object[] keyValues = (Object[]) keyValue;
                    for (int i = 0; i < keys.length; i++) {
                        IOlapFactColumn column = keys[i];
                        column.addNewValue(keyValues[i]);
                    }
                }
            }
        } else {
            if (key == OlapNoValueMemberKey.INSTANCE) {
                int i = 0;
            }
        }
    }

    /**
     * Builds one column per type plus the sort-ordered view. The bubble sort is stable, so parts
     * with equal sort order keep their key-part order. Example: sort orders 2,0,1 start as
     * [k0,k1,k2] with order [0,1,2]; the first pass swaps positions 0/1 and then 1/2, giving
     * [k1,k2,k0] and [1,2,0], and the second pass makes no swap, which ends the loop.
     */
    public void init(@Nullable OlapBuilderInputType[] types) {
        this.types = types;
        if (types != null) {
            setupKeyColumns();
            // bubble sort
            sortedKeys = keys.clone();
            sortedKeysOrder = new Integer[keys.length];
            for (int i = 0; i < sortedKeysOrder.length; i++) {
                sortedKeysOrder[i] = i;
            }
            boolean swapped;
            do {
                swapped = false;
                for (int i = 0; i < sortedKeys.length - 1; i++) {
                    IOlapFactColumn sortedKey = sortedKeys[i];
                    IOlapFactColumn sortedKey2 = sortedKeys[i + 1];
                    if (sortedKey.getSortOrder() > sortedKey2.getSortOrder()) {
                        CdArrays.swap(sortedKeys, i, i + 1);
                        // Both arrays swap together, so sortedKeysOrder[i] always holds the
                        // key-part index of sortedKeys[i].
                        CdArrays.swap(sortedKeysOrder, i, i + 1);
                        swapped = true;
                    }
                }
            } while (swapped);
        }
    }

    private void setupKeyColumns() {
        keys = new IOlapFactColumn[types.length];
        for (int ii = 0; ii < types.length; ii++) {
            OlapBuilderInputType type = types[ii];
            // Each column id carries the level and the part index.
            keys[ii] = createColumn(listFactory, ii, type);
        }
    }

    public void trimToSize() {
        if (keys != null) {
            for (IOlapFactColumn column : keys) {
                column.trimToSize();
            }
        }
    }

    private IOlapFactColumn createColumn(IOlapFactListFactory listFactory, int keyN, OlapBuilderInputType type) {
        IOlapFactColumnId id = new OlapFactMemberKeyColumnId(level, keyN);
        return type.createScalarEntityFactColumn(listFactory, id);
    }

    /**
     * Finds a key in keySorted, a list of row indexes ordered by key. keyValues must be a
     * Comparable for a single-part key, or a Comparable[] in key-part order for a composite key;
     * the result comes from the column's binarySearch.
     */
    public int binarySearchByKeyValues(@Nullable IOlapEvaluationExceptionContext context,
                                       CdPaginatedIntList keySorted, Object keyValues) {
        try {
            if (keys.length == 1) {
                return doBinarySearchByKey(keySorted, (Comparable) keyValues);
            } else {
                return doBinarySearchByKeys(keySorted, (Comparable[]) keyValues);
            }
        } catch (ClassCastException ex) {
            // A ClassCastException raised during the search, including by the casts above, means
            // the lookup key has the wrong shape or type, and it becomes a level lookup
            // type-mismatch evaluation error.
            OlapLoggers.MDX_EVALUATION.error("unexpected binary search by key error", ex);
            // friendly user message
            OlapNameContext nContext = context != null ?
                    context.getNameContext() :
                    OlapNameContext.DEFAULT_VALUES;
            Locale locale = context != null ?
                    context.getLocale() :
                    Locale.ENGLISH;
            String levelName = level.getUniqueName(nContext);
            String keyTypeInfo = getExpectedKeyTypeInfo(locale, types);
            String keyValueInfo = getLookupKeyValueInfo(keyValues);
            OlapErrorLocation errorLocation = context != null ?
                    context.getErrorLocation() :
                    null;
            throw new OlapEvaluationException(errorLocation,
                    OlapErrorCode.LEVEL_LOOKUP_BY_KEY_TYPE_MISMATCH,
                    levelName,
                    keyTypeInfo,
                    keyValueInfo);
        }
    }

    private static String getLookupKeyValueInfo(Object keyValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(keyValues));
        return sb.toString();
    }

    /**
     * Joins the locale-translated names of the part types with commas, one per part in key-part
     * order.
     */
    private static String getExpectedKeyTypeInfo(Locale locale, OlapBuilderInputType[] types) {
        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < types.length; ii++) {
            OlapBuilderInputType type = types[ii];
            if (ii > 0) {
                sb.append(",");
            }
            String friendlyTypeName = new OlapBabylonService(locale).translateEnum(OlapBuilderInputType.class,
                    type.name());
            sb.append(friendlyTypeName);
        }
        return sb.toString();
    }

    private int doBinarySearchByKey(CdPaginatedIntList keySorted, Comparable keyValue) {
        return keys[0].binarySearch(keySorted, keyValue, null);
    }

    /**
     * The search runs on the first column in sort order, and sortedKeysOrder picks the matching
     * part from keyValues. The other parts are converted to their compare form once, up front, so
     * the tie-break comparator does not repeat that work on every probe; index 0 of extraKeyValues
     * stays unused.
     */
    private int doBinarySearchByKeys(CdPaginatedIntList keySorted, Comparable[] keyValues) {
        final Object[] extraKeyValues = new Object[keyValues.length];
        for (int ii = 1; ii < extraKeyValues.length; ii++) {
            Comparable originalKeyValue = keyValues[sortedKeysOrder[ii]];
            extraKeyValues[ii] = sortedKeys[ii].transformValueForCompare(originalKeyValue);
        }

        return sortedKeys[0].binarySearch(keySorted, keyValues[sortedKeysOrder[0]], new IOlapFactExtraComparator() {
            @Override
            public int compareOtherColumns(int rowIdx) {
                for (int ii = 1; ii < extraKeyValues.length; ii++) {
                    IOlapFactColumn columnToCompare = sortedKeys[ii];
                    Object keyValue = extraKeyValues[ii];
                    // Parts are compared in sort order and the first difference decides; a part
                    // whose compare form is null compares as 1 against every row.
                    int comp = (keyValue == null) ? 1 : columnToCompare.compareToValueForCompare(keyValue, rowIdx);
                    if (comp != 0) {
                        return comp;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Converts a key into the per-column compare form. Composite keys keep key-part order, not
     * sort order, and element i is read reflectively from the key array. Returns null when no
     * columns exist.
     */
    public @Nullable Object transformKeyValueForCompare(Object keyValue) {
        if (keys == null) {
            return null;
        }
        if (keys.length == 1) {
            return keys[0].transformValueForCompare((Comparable) keyValue);
        }
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = keys[i].transformValueForCompare((Comparable) Array.get(keyValue, i));
        }
        return values;
    }

    /**
     * Compares in key-part order, whereas compareWithKeyForCompareInBinarySearch compares in sort
     * order; both return 1 when no types were set.
     */
    int naturalCompareWithKeyForCompare(int dataHandlerIdx, Object keyForCompare) {
        if (types == null) {
            return 1;
        }
        if (keys.length == 1) {
            return keys[0].compareToValueForCompare(keyForCompare, dataHandlerIdx);
        }
        for (int i = 0; i < keys.length; i++) {
            int comp = keys[i].compareToValueForCompare(Array.get(keyForCompare, i), dataHandlerIdx);
            if (comp != 0) {
                return comp;
            }
        }
        return 0;
    }

    public int compareWithKeyForCompareInBinarySearch(int dataHandlerIdx, Object keyForCompare) {
        if (types == null) {
            return 1;
        }
        if (keys.length == 1) {
            return keys[0].compareToValueForCompare(keyForCompare, dataHandlerIdx);
        }
        // keyForCompare is in key-part order, so sortedKeysOrder picks the element that belongs to
        // the i-th column in sort order. Example: with order [1,2,0], sortedKeys[0] is compared
        // with element 1.
        for (int i = 0; i < sortedKeys.length; i++) {
            int comp = sortedKeys[i].compareToValueForCompare(Array.get(keyForCompare, sortedKeysOrder[i]), dataHandlerIdx);
            if (comp != 0) {
                return comp;
            }
        }
        return 0;
    }

    /**
     * True only for a single-part key whose native value type is exactly clazz; a subclass does
     * not match.
     */
    public boolean isType(Class<?> clazz) {
        if (types.length != 1) {
            return false;
        }
        return types[0].getJavaNativeValueType() == clazz;
    }

    public Comparator<Integer> sortKeyComparator() {
        // Compares two row positions by converting row1's key to compare form and comparing row2
        // against it in sort order; a no-value key is passed as null.
        return (row1, row2) -> {
            Object key1 = transformKeyValueForCompare(getKeyValue(row1));
            return compareWithKeyForCompareInBinarySearch(row2, key1 == OlapNoValueMemberKey.INSTANCE ? null : key1);
        };
    }

    /**
     * Returns the row positions 0 to size()-1, ordered by sortKeyComparator.
     */
    public Integer[] sort(boolean parallel) {
        Integer[] positions = new Integer[size()];
        for (int pp = 0; pp < positions.length; pp++) {
            positions[pp] = pp;
        }

        Comparator<Integer> keyComparator = sortKeyComparator();
        try {
            if (parallel) {
                Arrays.parallelSort(positions, keyComparator);
            } else {
                Arrays.sort(positions, keyComparator);
            }
        } catch (Exception ex) {
            try {
                String name = level != null ? level.getUniqueName(OlapNameContext.DEFAULT_VALUES) : "level";
                OlapLoggers.BUILDER.error("[key] unmountKeymap : " + name, ex);

                StringBuilder sb = new StringBuilder();
                for (int ii = 0; ii < size(); ii++) {
                    OlapMemberKey k = getValue(ii);
                    Object val = k.toTidyTableValue();
                    if (val != null) {
                        sb.append(val).append(",");
                    }
                }
                OlapLoggers.BUILDER.error("[key] unmountKeymap keys : " + sb);
                StringBuilder sb1 = new StringBuilder();

                // Checks every pair, which is quadratic in the row count. Example: c1=1 and c2=1
                // give signum 1 against -1, so the pair is logged with its tidy values and raw
                // bytes.
                for (int ii = 0; ii < size(); ii++) {
                    for (int jj = ii + 1; jj < size(); jj++) {
                        int c1 = keyComparator.compare(ii, jj);
                        int c2 = keyComparator.compare(jj, ii);
                        boolean ok = Integer.signum(c1) == -Integer.signum(c2);
                        if (!ok) {
                            Object k1 = getValue(ii).toTidyTableValue();
                            byte[] key1 = getUnderlyingHackValue(ii);
                            Object k2 = getValue(jj).toTidyTableValue();
                            byte[] key2 = getUnderlyingHackValue(jj);
                            sb1.append("AS : c1/c2 (").append(c1).append("/").append(c2).append("), ");
                            sb1.append("AS : k1 (").append(ii).append(") = [").append(k1).append("]").append("-[").append(Arrays.toString(key1)).append("], ");
                            sb1.append("AS : k2 (").append(jj).append(") = [").append(k2).append("]").append("-[").append(Arrays.toString(key2)).append("], ");
                        }
                    }
                }
                OlapLoggers.BUILDER.error("[key] unmountKeymap keys " + sb1);
            } catch (Exception ignored) {
                OlapLoggers.BUILDER.error("[key] unmountKeymap dump error ", ignored);
            }
            throw ex;
        }
        return positions;
    }


}
