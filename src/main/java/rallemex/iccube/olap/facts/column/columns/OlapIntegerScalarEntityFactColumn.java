/*
 * Stores one int fact per row in a list from the list factory, with Integer.MIN_VALUE as the
 * in-band null value, and hands storage, aggregation, sizing, cleanup and backup to that list. The
 * base class calls the add, set and aggregate hooks with Number objects, which are narrowed to int
 * and rejected if they equal the marker. Reads map the marker to null or an empty entity,
 * aggregation types map to long-based aggregators, and searches run either through the list or as
 * a binary search over an external sort order of row ids.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnAvgLeavesAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnCountExAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnDistinctCountIntAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMaxLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMinLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumSquareLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorSortedAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorUniqueAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapIntegerScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn {

    /**
     * Number-taking writes refuse this value; Long 2147483648 keeps its low 32 bits under
     * intValue, becomes this marker and is refused.
     */
    public static final int NULL_MARKER = Integer.MIN_VALUE;

    /**
     * One int per row, indexed directly by row id.
     */
    private final IOlapFactIntList facts;

    public OlapIntegerScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);

        facts = listFactory.createIntList(this);
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName() {
        return "integer";
    }

    @Override
    public int size() {
        return facts.size();
    }

    @Override
    public @Nullable Comparable getValueAsObject(int rowId) {
        // The result is a boxed Integer, or null when the row holds the marker.
        int value = facts.getQuick(rowId);
        if (NULL_MARKER == value) {
            return null;
        }
        return value;
    }

    @Override
    public int getQuickInteger(int rowId) {
        return facts.getQuick(rowId);
    }

    @Override
    public boolean isNullFact(int rowId) {
        return NULL_MARKER == facts.getQuick(rowId);
    }

    /**
     * Returns the marker unchanged, so callers test isNullFact first.
     */
    public int getRawFact(int rowId) {
        return facts.getQuick(rowId);
    }

    @Override
    protected void addNewNullFact() {
        facts.add(NULL_MARKER);
    }

    @Override
    protected void addNewNonNullFact(Object value) {
        // intValue truncates fractions, so Double 2.9 is stored as 2; a non-Number throws
        // ClassCastException.
        Number fact = (Number) value;
        int val = fact.intValue();
        assertNotNullMarker(val);
        facts.add(val);
    }

    @Override
    protected void setRawFact(int rowId, @Nullable Object value) {
        // Null sets the has-nulls flag before writing the marker.
        if (value != null) {
            Number fact = (Number) value;
            int val = fact.intValue();
            assertNotNullMarker(val);
            facts.setQuick(rowId, val);
        }
        else {
            setHasNulls();
            facts.setQuick(rowId, NULL_MARKER);
        }
    }

    @Override
    protected void doAggregateFact(int rowId, Object value) {
        // Plain int addition with wraparound: 2147483647 plus 1 gives Integer.MIN_VALUE, the
        // marker. A row holding the marker does not stay null: MIN_VALUE plus 5 gives -2147483643.
        Number fact = (Number) value;
        int val = fact.intValue();
        assertNotNullMarker(val);
        facts.setQuick(rowId, val + facts.getQuick(rowId));
    }

    @Override
    public OlapScalarEntityFactColumn.Aggregator createAggregator(OlapAggregationType aggregationType) {
        // Numeric cases use long-based aggregators. SUM_HIGH_PRECISION has no case here, so it
        // goes to onAggregationTypeNotSupported like any unlisted type.
        switch (aggregationType) {
            case SUM:
                return new OlapFactColumnSumLongAggregator();
            case MIN:
                return new OlapFactColumnMinLongAggregator();
            case MAX:
                return new OlapFactColumnMaxLongAggregator();
            case AVG_LEAVES:
                return new OlapFactColumnAvgLeavesAggregator();
            case DISTINCT_COUNT:
                return new OlapFactColumnDistinctCountIntAggregator();
            case SUM_SQUARE:
                return new OlapFactColumnSumSquareLongAggregator();
            case VECTOR:
                return new OlapFactColumnSumVectorAggregator();
            case VECTOR_SORTED:
                return new OlapFactColumnSumVectorSortedAggregator();
            case VECTOR_UNIQUE:
                return new OlapFactColumnSumVectorUniqueAggregator();
            case COUNT:
                return new OlapFactColumnCountExAggregator();
            default:
                return onAggregationTypeNotSupported(aggregationType);
        }
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        facts.aggregatePoints(aggregator, rowIds, len);
    }

    /**
     * A null row yields the empty entity; any other row is wrapped as a numeric entity.
     */
    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        if (isNullFact(rowId)) {
            return OlapEmptyEntity.INSTANCE;
        }
        int rawValue = getRawFact(rowId);
        return new OlapNumericEntity(rawValue);
    }

    @Override
    public void trimToSize() {
        facts.trimToSize();
    }

    @Override
    public long sizeOf() {
        return facts.sizeOf();
    }

    @Override
    public long sizeOfFiles() {
        return facts.sizeOfFiles();
    }

    private void assertNotNullMarker(int val) {
        // The thrown error carries the column id and the marker value.
        if (val == NULL_MARKER) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER, id.toStringForError(), NULL_MARKER);
        }
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        // Only Integer keys are searched, so a Long of equal value returns -1; searching for the
        // marker throws.
        if (lookupValue instanceof Integer) {
            int value = (Integer) lookupValue;
            assertNotNullMarker(value);
            return facts.lookup(value, start);
        }
        return -1;
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        if (compKey instanceof Integer) {
            int value = (Integer) compKey;

            int low = 0;
            int high = sortList.size() - 1;

            while (low <= high) {
                // Unsigned shift keeps the midpoint correct even if low plus high passes
                // Integer.MAX_VALUE.
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.getInt(mid);

                int midVal = getRawFact(misKeySortedIdx);
                // An explicit three-way comparison gives -1, 0 or 1; subtraction could overflow,
                // as in 5 minus MIN_VALUE.
                long comp = value < midVal ? -1 : value == midVal ? 0 : 1;
                // Equal values are broken by the other columns of that row.
                if (comp == 0 && extraComparator != null) {
                    comp = extraComparator.compareOtherColumns(misKeySortedIdx);
                }

                if (comp > 0)
                    low = mid + 1;
                else if (comp < 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            // Encodes the insertion point: searching 7 among 3, 5, 9 ends with low 2 and returns
            // -3.
            return -(low + 1);  // key not found.
        }
        return Integer.MIN_VALUE;
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        facts.restore(context, in);
    }
}
