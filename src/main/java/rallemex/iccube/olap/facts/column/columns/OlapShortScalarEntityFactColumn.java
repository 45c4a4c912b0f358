/*
 * Stores one short per row in a fact list and answers reads, aggregation, searches and backup for
 * that column. Short.MIN_VALUE marks a missing row, so the add, set, aggregate and lookup paths
 * reject that value through assertNotNullMarker. Readers turn the marker back into null or an
 * empty entity. Incoming values may be any Number and are narrowed with shortValue. Aggregation
 * picks an aggregator by type and then lets the list feed rows into it, while binarySearch reads
 * rows in the order given by a caller-supplied sort list rather than in storage order.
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
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapShortScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn {
    /**
     * Sentinel for a missing row, which leaves 65535 usable values; any non-null input that
     * narrows to -32768 is rejected rather than stored.
     */
    public static final short NULL_MARKER = Short.MIN_VALUE;

    private final IOlapFactShortList facts;

    public OlapShortScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);

        // The factory-built list holds all row data, so size, memory figures, cleanup and backup
        // all delegate to it.
        this.facts = listFactory.createShortList(this);
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        this.facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName() {
        return "short";
    }

    @Override
    public int size() {
        return this.facts.size();
    }

    @Nullable
    @Override
    public Comparable getValueAsObject(int rowId) {
        short value = this.facts.getQuick(rowId);
        if (NULL_MARKER == value)
            return null;
        else
            return Short.valueOf(value);
    }

    /**
     * Returns the raw short widened to int, so a null row yields -32768 rather than failing; check
     * isNullFact first when the two must be told apart.
     */
    @Override
    public int getQuickInteger(int rowId) {
        return this.facts.getQuick(rowId);
    }

    @Override
    public boolean isNullFact(int rowId) {
        return (NULL_MARKER == this.facts.getQuick(rowId));
    }

    public short getRawFact(int rowId) {
        return this.facts.getQuick(rowId);
    }

    @Override
    protected void addNewNullFact() {
        this.facts.add(NULL_MARKER);
    }

    @Override
    protected void addNewNonNullFact(Object value) {
        // Any Number is accepted and narrowed to its low 16 bits: 40000 becomes -25536, and 32768
        // becomes -32768, which the assertion then rejects.
        Number fact = (Number) value;
        short val = fact.shortValue();
        assertNotNullMarker(val);
        this.facts.add(val);
    }

    @Override
    protected void setRawFact(int rowId, @Nullable Object value) {
        if (value != null) {
            Number fact = (Number) value;
            short val = fact.shortValue();
            assertNotNullMarker(val);
            this.facts.setQuick(rowId, val);
        } else {
            // Flags the column as containing nulls before the marker is written into the row.
            this.setHasNulls();
            this.facts.setQuick(rowId, NULL_MARKER);
        }
    }

    @Override
    protected void doAggregateFact(int rowId, Object value) {
        Number fact = (Number) value;
        short val = fact.shortValue();
        assertNotNullMarker(val);
        // The sum is computed in int and cast back to short, so it wraps on overflow: 30000 stored
        // plus 5000 added gives -30536.
        this.facts.setQuick(rowId, (short) (val + this.facts.getQuick(rowId)));
    }

    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType) {
        // Each supported type gets a fresh aggregator instance; any type not listed is handed to
        // onAggregationTypeNotSupported.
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
                return this.onAggregationTypeNotSupported(aggregationType);
        }
    }

    @Override
    public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId) {
        // Row iteration, including how marker rows are treated, happens inside the list; this
        // column only passes the aggregator through.
        this.facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregatePoint(Aggregator aggregator, int rowId) {
        this.facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(Aggregator aggregator, int[] rowIds, int len) {
        this.facts.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        // Null rows map to the shared empty entity; other rows are wrapped as numeric entities.
        if (this.isNullFact(rowId))
            return OlapEmptyEntity.INSTANCE;
        short rawValue = this.getRawFact(rowId);
        return new OlapNumericEntity(rawValue);
    }

    @Override
    public void trimToSize() {
        this.facts.trimToSize();
    }

    @Override
    public long sizeOf() {
        return this.facts.sizeOf();
    }

    @Override
    public long sizeOfFiles() {
        return this.facts.sizeOfFiles();
    }

    /**
     * Guard shared by every write and by lookup; the error carries the column id and the marker
     * value.
     */
    private void assertNotNullMarker(short val) {
        if (val == NULL_MARKER) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER, this.id.toStringForError(), Short.valueOf(NULL_MARKER));
        }
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        // Only a Short key can match, so an Integer 5 returns -1 even when a row holds 5; a Short
        // key equal to the marker throws instead of finding null rows.
        if (lookupValue instanceof Short) {
            short value = (Short) lookupValue;
            assertNotNullMarker(value);
            return this.facts.lookup(value, start);
        } else {
            return -1;
        }
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        // Binary search over sortList, whose entries are row ids ordered by value; mid indexes
        // sortList and the row it names is read from the facts. A match returns the position in
        // sortList, otherwise -(insertion point + 1), e.g. low ending at 3 gives -4. A key that is
        // not a Short returns Integer.MIN_VALUE instead.
        if (compKey instanceof Short) {
            short value = (Short) compKey;
            int low = 0;
            int high = sortList.size() - 1;
            while (low <= high) {
                // Unsigned shift keeps the midpoint correct even if low + high exceeds
                // Integer.MAX_VALUE.
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.getInt(mid);
                short midVal = getRawFact(misKeySortedIdx);
                long comp = (value < midVal) ? -1 : ((value == midVal) ? 0 : 1);
                // Equal short values are ordered by the extra comparator on other columns, so
                // multi-column keys resolve to one position.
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
            return -(low + 1); // key not found.
        } else {
            return Integer.MIN_VALUE;
        }
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Only the fact list is written, so restore must read back exactly the layout the list
        // saves.
        this.facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        this.facts.restore(context, in);
    }
}
