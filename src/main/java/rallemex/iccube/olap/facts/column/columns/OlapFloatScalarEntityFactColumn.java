/*
 * Stores one float fact per row in a list from the list factory, with negative infinity as the
 * in-band null value, and hands storage, aggregation, sizing, cleanup and backup to that list. The
 * base class calls the add, set and aggregate hooks with Number objects, which are narrowed to
 * float and rejected if they equal the marker. Reads return raw floats and map the marker to null
 * or an empty entity. Searches run either through the list from a start row or as a binary search
 * over an external sort order of row ids.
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
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnDistinctCountDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMaxDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMinDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumSquareDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorSortedAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorUniqueAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapFloatScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn implements OlapDoubleWritableFactColumn {

    /**
     * Every Number-taking write path refuses this value, so a row holding it reads as null; a
     * Double such as -1e300 also narrows to negative infinity and is refused.
     */
    public static final float NULL_MARKER = Float.NEGATIVE_INFINITY;

    /**
     * One float per row, indexed directly by row id.
     */
    private final IOlapFactFloatList facts;

    public OlapFloatScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);

        facts = listFactory.createFloatList(this);
    }

    /**
     * Takes factory, id and data type from an existing raw column but reuses the given list
     * instead of creating a new one.
     */
    protected OlapFloatScalarEntityFactColumn(OlapRawTypeScalarEntityFactColumn column, IOlapFactFloatList facts) {
        super(column.listFactory, column.id, column.factDataType);

        this.facts = facts;
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName() {
        return "float";
    }

    @Override
    public int size() {
        return facts.size();
    }

    @Override
    public @Nullable Comparable getValueAsObject(int rowId) {
        // The result is a boxed Float, or null when the row holds the marker.
        float value = facts.getQuick(rowId);
        if (NULL_MARKER == value) {
            return null;
        }
        return value;
    }

    @Override
    public float getQuickFloat(int rowId) {
        return facts.getQuick(rowId);
    }

    @Override
    public boolean isNullFact(int rowId) {
        return NULL_MARKER == facts.getQuick(rowId);
    }

    /**
     * Returns the marker unchanged, so callers test isNullFact first, as getValuedForDrillthrough
     * does.
     */
    public float getRawFact(int rowId) {
        return facts.getQuick(rowId);
    }

    @Override
    protected void addNewNullFact() {
        facts.add(NULL_MARKER);
    }

    @Override
    protected void addNewNonNullFact(Object value) {
        // A non-Number value throws ClassCastException; narrowing keeps the nearest float, so
        // Double 0.1 is stored as 0.1f.
        Number fact = (Number) value;
        float val = fact.floatValue();
        assertNotNullMarker(val);
        facts.add(val);
    }

    @Override
    protected void setRawFact(int rowId, @Nullable Object value) {
        // Null sets the column's has-nulls flag before writing the marker.
        if (value != null) {
            Number fact = (Number) value;
            float val = fact.floatValue();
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
        // Adds in float arithmetic onto the stored value, e.g. 1.5 plus Integer 2 gives 3.5; on a
        // row holding the marker the sum stays negative infinity, so it still reads as null.
        Number fact = (Number) value;
        float val = fact.floatValue();
        assertNotNullMarker(val);
        facts.setQuick(rowId, val + facts.getQuick(rowId));
    }

    @Override
    public OlapScalarEntityFactColumn.Aggregator createAggregator(OlapAggregationType aggregationType) {
        // Each numeric case uses a double-based aggregator, and SUM_HIGH_PRECISION gets the
        // high-precision sum; any other type goes to onAggregationTypeNotSupported.
        switch (aggregationType) {
            case SUM_HIGH_PRECISION:
                return OlapFactColumnSumDoubleAggregator.createHP();
            case SUM:
                return OlapFactColumnSumDoubleAggregator.create();
            case MIN:
                return new OlapFactColumnMinDoubleAggregator();
            case MAX:
                return new OlapFactColumnMaxDoubleAggregator();
            case AVG_LEAVES:
                return new OlapFactColumnAvgLeavesAggregator();
            case DISTINCT_COUNT:
                return new OlapFactColumnDistinctCountDoubleAggregator();
            case SUM_SQUARE:
                return new OlapFactColumnSumSquareDoubleAggregator();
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

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        if (isNullFact(rowId)) {
            return OlapEmptyEntity.INSTANCE;
        }
        float rawValue = getRawFact(rowId);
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

    /**
     * The thrown error carries the column id and the marker value.
     */
    private void assertNotNullMarker(float val) {
        if (val == NULL_MARKER) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER, id.toStringForError(), NULL_MARKER);
        }
    }

    @Override
    public void setQuickRawFact(int rowId, double value) {
        // Narrows with a plain cast and checks nothing, so negative infinity written here makes
        // the row read as null.
        facts.setQuick(rowId, (float) value);
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        // Only Float keys are searched, so a Double of equal value returns -1; searching for the
        // marker throws rather than finding null rows.
        if (lookupValue instanceof Float) {
            float value = (Float) lookupValue;
            assertNotNullMarker(value);
            return facts.lookup(value, start);
        }
        return -1;
    }

    /**
     * sortList holds row ids ordered by their fact values; the search returns a position in
     * sortList, not a row id. Non-Float keys give Integer.MIN_VALUE without searching.
     */
    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable lookupValue, @Nullable IOlapFactExtraComparator extraComparator) {
        if (lookupValue instanceof Float) {
            float value = (Float) lookupValue;

            int low = 0;
            int high = sortList.size() - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.getInt(mid);

                float midVal = getRawFact(misKeySortedIdx);
                // Float.compare orders -0.0 before 0.0 and NaN after every other value.
                long comp = Float.compare(value, midVal);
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
            // Encodes the insertion point, e.g. a key above all three entries ends with low 3 and
            // returns -4.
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
