/*
 * Stores one primitive long per fact row and serves it to loading, querying, aggregation and
 * backup code. Nulls are kept in the same list as NULL_MARKER, so every write path rejects a real
 * value equal to it. Readers such as getValueAsObject, isNullFact and getValuedForDrillthrough map
 * the marker back to null or an empty entity. Storage, sizing, cleanup, aggregation over rows and
 * save/restore are delegated to the long list the factory builds in the constructor, while
 * searches over a sorted row order are done here against the raw values.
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
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnDistinctCountLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMaxLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMinLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumSquareLongAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorSortedAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorUniqueAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapLongScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn {
    /**
     * Long.MIN_VALUE is reserved to mean "no value" in the row list, so it can never be stored as
     * real data.
     */
    public static final long NULL_MARKER = Long.MIN_VALUE;

	/**
	 * Backing list created once per column by the factory; row ids index directly into it.
	 */
	private final IOlapFactLongList facts;

    public OlapLongScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id,
                                          OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
		facts = listFactory.createLongList(this);
	}

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName() {
		return "long";
	}

	@Override
	public int size() {
		return facts.size();
	}

	@Override
	public @Nullable Comparable getValueAsObject(int rowId){
        // The raw read can return the marker, which becomes null; any other value is boxed as a
        // Long.
        long value = facts.getQuick(rowId);
        return NULL_MARKER == value ? null : value;
	}

	/**
	 * Returns the raw stored value, so a null row yields NULL_MARKER rather than any separate
	 * signal.
	 */
	@Override
	public long getQuickLong(int rowNumber) {
		return facts.getQuick(rowNumber);
	}

	@Override
	public boolean isNullFact(int rowId) {
		return NULL_MARKER == facts.getQuick(rowId);
	}

	/**
	 * Same raw read as getQuickLong with no null translation; check isNullFact first when nulls
	 * matter.
	 */
	public long getRawFact(int rowId) {
		return facts.getQuick(rowId);
	}

    @Override
    protected void addNewNullFact() {
		facts.add(NULL_MARKER);
	}

	@Override
	protected void addNewNonNullFact(Object value) {
        Number fact = (Number) value;
		long val = fact.longValue();
		// Rejecting the marker keeps a real value from being read back later as null.
		assertNotNullMarker(val);
		facts.add(val);
	}

	@Override
	protected void setRawFact(int rowId, @Nullable Object value) {
		if (value != null) {
            Number fact = (Number) value;
			long val = fact.longValue();
			assertNotNullMarker(val);
			facts.setQuick(rowId, val);
		} else {
			// The null path records that the column has nulls and writes the marker value
			// directly.
			setHasNulls();
			facts.setQuick(rowId, Long.MIN_VALUE);
		}
	}

	@Override
	protected void doAggregateFact(int rowId, Object value) {
        // Adds the incoming value onto the row's stored one in place, so repeated facts for one
        // row sum up: stored 5 plus incoming 3 leaves 8.
        Number fact = (Number) value;
        long val = fact.longValue();
		assertNotNullMarker(val);
		facts.setQuick(rowId, val + facts.getQuick(rowId));
	}

	/**
	 * Picks the long-specific aggregator for each supported type; vector, average-of-leaves and
	 * count variants are shared implementations, and any other type is handed to
	 * onAggregationTypeNotSupported.
	 */
	@Override
	public Aggregator createAggregator(OlapAggregationType aggregationType) {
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
				return new OlapFactColumnDistinctCountLongAggregator();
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

	/**
	 * The three aggregate methods pass rows straight to the list, which feeds the aggregator from
	 * its stored values.
	 */
	@Override
	public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId) {
		facts.aggregateRange(aggregator, startRowId, endRowId);
	}

	@Override
	public void aggregatePoint(Aggregator aggregator, int rowId) {
		facts.aggregatePoint(aggregator, rowId);
	}

	@Override
	public void aggregatePoints(Aggregator aggregator, int[] rowIds, int len) {
		facts.aggregatePoints(aggregator, rowIds, len);
	}

	@Override
	public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        if (isNullFact(rowId)) {
			return OlapEmptyEntity.INSTANCE;
		}
        long rawValue = getRawFact(rowId);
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
	 * Throws a builder error naming this column and the marker when a value equals NULL_MARKER;
	 * called by each write path and by lookup.
	 */
	private void assertNotNullMarker(long val) {
        if (val == NULL_MARKER) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER, id.toStringForError(), NULL_MARKER);
		}
	}

	@Override
	public int lookup(Comparable lookupValue, int start) {
		// Only Long keys are searched; any other key type, Integer included, returns -1 without
		// scanning, and the marker key throws instead of finding null rows.
		if (lookupValue instanceof Long) {
            long value = (Long) lookupValue;
			assertNotNullMarker(value);
			return facts.lookup(value, start);
		}
		return -1;
	}

	/**
	 * sortList holds row ids ordered by value, and the search runs over positions in it: a hit
	 * returns the position in sortList, not the row id, and a miss returns -(insertion point) - 1.
	 * With sorted values 10, 20, 30 and key 25, mid 1 (20) moves low to 2, mid 2 (30) moves high
	 * to 1, and the result is -3. Non-Long keys return Integer.MIN_VALUE.
	 */
	@Override
	public int binarySearch(CdPaginatedIntList sortList, Comparable lookupValue,
                            @Nullable IOlapFactExtraComparator extraComparator) {
		if (lookupValue instanceof Long) {
            long value = (Long) lookupValue;
			int low = 0;
			int high = sortList.size() - 1;

			while (low <= high) {
                // The unsigned shift halves the sum correctly even when low + high exceeds
                // Integer.MAX_VALUE.
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.getInt(mid);
                long midVal = getRawFact(misKeySortedIdx);
                long comp = value < midVal ? -1 : value == midVal ? 0 : 1;

				// On equal values the extra comparator decides using other columns, so rows
				// sharing this column's value can still be told apart.
				if (comp == 0 && extraComparator != null) {
                    comp = extraComparator.compareOtherColumns(misKeySortedIdx);
				}

				if (comp > 0) {
					low = mid + 1;
				} else if (comp < 0) {
					high = mid - 1;
				} else {
					return mid;
				}
			}
			return -low - 1; // key not found.
		}
		return Integer.MIN_VALUE;
	}

    /**
     * Backup writes and reads the list's own format; nothing column-specific is added here.
     */
    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        facts.restore(context, in);
    }
}
