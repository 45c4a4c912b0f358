/*
 * Column that records for each row only whether a value was present, as a boolean, and supports
 * COUNT alone. A column-wide hasNulls flag, set whenever a null is stored, lets the aggregate and
 * null checks skip reading the list. While no null has been seen every row counts, so ranges and
 * point sets are counted arithmetically; once nulls exist only rows whose flag is true are
 * counted. Values themselves are never kept, so drillthrough shows TRUE or empty.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnCountAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactBoolList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapNewCountScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn<Object> {

	/**
	 * One flag per row: true when a non-null value was added, false for null.
	 */
	private final IOlapFactBoolList facts;

    public OlapNewCountScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id,
                                              OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
		facts = listFactory.createBoolList(this);
	}

    @Override
    public OlapScalarEntityTidyType getTidyEntityType() {
		return OlapScalarEntityTidyType.LOGICAL;
	}

	@Override
    public String getFriendlyTypeName() {
		return "boolean (count)";
	}

	@Override
	public int size() {
		return facts.size();
	}

	@Override
	public void trimToSize() {
		facts.trimToSize();
	}
    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
	public long sizeOf() {
		return facts.sizeOf();
	}

	@Override
	public long sizeOfFiles() {
		return facts.sizeOfFiles();
	}

	@Override
	protected void setRawFact(int rowId, @Nullable Object value) {
        // Storing a null must raise the column-wide flag, or the fast counting paths below would
        // count this row.
        if (value == null) {
			setHasNulls();
		}
        facts.setQuick(rowId, value != null);
	}

	/**
	 * Returns Boolean.FALSE for a null row, never null.
	 */
	@Override
	public @Nullable Comparable getValueAsObject(int rowId){
		return facts.getQuick(rowId);
	}

	@Override
	protected void addNewNullFact() {
		setHasNulls();
		facts.add(false);
	}

	@Override
	protected void addNewNonNullFact(Object value) {
		facts.add(true);
	}

	@Override
	public boolean isNullFact(int rowId) {
		// With no nulls recorded the answer is false without reading the list.
		return hasNulls() && !facts.getQuick(rowId);
	}

	@Override
	public OlapScalarEntity getValuedForDrillthrough(int rowId) {
		boolean value = facts.getQuick(rowId);
		return value ? OlapBooleanEntity.TRUE : OlapEmptyEntity.INSTANCE;
	}

	@Override
	protected void doAggregateFact(int rowId, Object value) {
		// ORs the new presence into the row, so once any non-null value reaches it the row stays
		// counted.
		boolean fact = value != null;
		facts.setQuick(rowId, fact || facts.getQuick(rowId));
	}

	@Override
	public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId) {
		// With no nulls every row in the range counts, so the aggregator gets endRowId -
		// startRowId directly: startRowId 10 and endRowId 15 add 5.
		if (!hasNulls()) {
			aggregator.aggregate(endRowId - startRowId);
		} else {
			facts.aggregateRange(aggregator, startRowId, endRowId);
		}
	}

	@Override
	public void aggregatePoint(Aggregator aggregator, int rowId) {
		// Counts 1 when the row is known to be present: either no nulls exist or its flag is true.
		if (!hasNulls() || facts.getQuick(rowId)) {
			aggregator.aggregate(1L);
		}
	}

	@Override
	public void aggregatePoints(Aggregator aggregator, int[] rowIds, int len) {
		// Same shortcut for a point set: all len rows count when there are no nulls, otherwise
		// each row is checked through aggregatePoint.
		if (!hasNulls()) {
			aggregator.aggregate(len);
		} else {
			for (int row = 0; row < len; row++) {
				aggregatePoint(aggregator, rowIds[row]);
			}
		}
	}

	@Override
	public Aggregator createAggregator(OlapAggregationType aggregationType) {
		// Only COUNT applies to presence flags; other types go to onAggregationTypeNotSupported.
		if (aggregationType == OlapAggregationType.COUNT) {
			return new OlapFactColumnCountAggregator();
		}
		return onAggregationTypeNotSupported(aggregationType);
	}

	@Override
	public int lookup(Comparable lookupValue, int start) {
		// Linear scan from start for the first row whose flag equals the Boolean key; non-Boolean
		// keys or no match give -1.
		if (lookupValue instanceof Boolean) {
            boolean value = (Boolean) lookupValue;
			for (int i = start; i < facts.size(); i++) {
				if (value == facts.getQuick(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Binary search over positions in sortList, ordered false before true as Boolean.compare does;
	 * ties are settled by the extra comparator, hits return the position and misses -(insertion
	 * point) - 1. Non-Boolean keys give Integer.MIN_VALUE.
	 */
	@Override
	public int binarySearch(CdPaginatedIntList sortList, Comparable lookupValue,
                            @Nullable IOlapFactExtraComparator extraComparator) {
		if (lookupValue instanceof Boolean) {
            boolean value = (Boolean)lookupValue;
			int low = 0;
			int high = sortList.size() - 1;

			while (low <= high) {
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.getInt(mid);
                boolean midVal = facts.getQuick(misKeySortedIdx);
				long comp = Boolean.compare(value, midVal);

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
     * Backup writes and reads the flag list's own format.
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
