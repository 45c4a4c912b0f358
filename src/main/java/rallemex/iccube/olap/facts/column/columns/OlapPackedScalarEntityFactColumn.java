/*
 * Stores one int per row in a packed list whose value range is fixed when the column is built, and
 * encodes a missing value as the int NULL_MARKER. The marker is minValue - 1 when nulls are
 * expected, otherwise Integer.MIN_VALUE. Every write path (setRawFact, doAggregateFact,
 * addNewNonNullFact) rejects a value equal to the marker. Reads, lookups and the range, point and
 * points aggregations all go through the list, and the aggregation and lookup calls hand it the
 * marker. binarySearch walks a list of row ids in sorted order and compares the raw int stored at
 * each one.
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
import rallemex.iccube.olap.facts.column.list.IOlapFactPackedIntList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 *
 * 'Integer-like' scalar entity fact column.
 * This is used for integers, dates with day granularity (i.e. no hours/minutes), etc and, mostly important, *dimension keys*.
 *
 * The data is stored 'packed' (kind of 'prim' but with a min value so it uses only the minimum bits possible)
 *
 *
 */
public class OlapPackedScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn
{
	/**
	 * Since these column are 'prim', and not 'assoc', there are 'nulls' magic values which represent 'null' (rallemex is agnostic to this magic value)
	 */
	public final int NULL_MARKER;

	/**
	 * Packed storage covering minValue..maxValue, where minValue has already been lowered by one
	 * when nulls are expected; it is also what save, restore, sizing and cleanup delegate to.
	 */
	private final IOlapFactPackedIntList facts;

	/**
	 * Example: minValue=1, maxValue=100, hasNulls=true gives NULL_MARKER=0 and a list range of
	 * 0..100; with hasNulls=false the marker is Integer.MIN_VALUE and the list range stays 1..100.
	 */
	public OlapPackedScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType, int minValue, int maxValue, boolean hasNulls) {
		super(listFactory, id, valueInputType);

		if (hasNulls)
		{
			// shift min value to have space for NULL marker, we assume we never hit integer min value, so here it is safe
			NULL_MARKER = minValue - 1;
			// Lowering minValue puts the marker inside the range handed to the list, so storing it
			// for a null row stays within the packed bounds.
			minValue--;
		}
		else
		{
			// here the 'nulls' marker cannot collide with another range for dates for example, its NULL value is crappy farway from other ranges
			NULL_MARKER = Integer.MIN_VALUE;
		}
		// Created only after the marker is decided, because the list's range depends on the
		// adjusted minValue.
		facts = listFactory.createPackedIntList(this, minValue, maxValue);
	}

	@Override
	protected void doRestore( N_RestoreContext context, S_BackupInputStream in) throws IOException {
		facts.restore( context, in);
	}

	@Override
	protected void doSave( N_BackupContext context, S_BackupOutputStream out) throws IOException {
		facts.save( context, out);
	}

	/**
	 * Returns the stored int as is, which may be NULL_MARKER; callers that care about nulls
	 * compare against the marker themselves.
	 */
	private int getRawFact(int rowId)
	{
		return facts.getQuick(rowId);
	}

	@Override
	public void cleanupResources( OlapFileCleaner cleaner)
	{
		facts.cleanupResources( cleaner);
	}

	@Override
	public String getFriendlyTypeName()
	{
		return "integer";
	}

	@Override
	public int size()
	{
		return facts.size();
	}

	@Override
	@Nullable
	public Comparable getValueAsObject(int rowId)
	{
		final int value = getRawFact(rowId);
		// The marker becomes a Java null; any other value is returned boxed as an Integer.
		if (NULL_MARKER==value)
		{
			return null;
		}
		return value;
	}

	@Override
	public int getQuickInteger(int rowId) {
		// No null check here: a null row returns NULL_MARKER, so callers must use isNullFact
		// first.
		return getRawFact(rowId);
	}

	@Override
	protected void setRawFact(int rowId, @Nullable Object value)
	{
		if (value!=null)
		{
			// Number.intValue narrows, so a long or double input is truncated to an int before the
			// marker check.
			final Number fact = (Number) value;
			final int val = fact.intValue();
			assertNotNullMarker(val);
			facts.setQuick( rowId, val);
		}
		else
		{
			// A null written through the update path must also raise the column's hasNulls flag,
			// because that flag is saved with the column.
			setHasNulls();
			facts.setQuick( rowId, NULL_MARKER);
		}
	}

	@Override
	protected void doAggregateFact(int rowId, Object value)
	{
		Number fact = (Number) value;
		final int val = fact.intValue();
		assertNotNullMarker(val);
		// The cell's new value is the sum of old and new, e.g. stored 5 plus incoming 3 stores 8;
		// the base setValueAt only calls this when the cell is not null.
		facts.setQuick( rowId, val+ getRawFact( rowId));
	}

	@Override
	public boolean isNullFact( int rowId)
	{
		return NULL_MARKER==getRawFact(rowId);
	}

	@Override
	protected void addNewNullFact()
	{
		// Appends the marker for a null row; the base addNewValue has already set hasNulls.
		facts.add(NULL_MARKER);
	}

	@Override
	protected void addNewNonNullFact(Object value)
	{
		Number fact = (Number) value;
		final int val = fact.intValue();
		assertNotNullMarker(val);
		facts.add( val);
	}

	@Override
	public Aggregator createAggregator(OlapAggregationType aggregationType)
	{
		// Each supported type maps to an aggregator reading longs or ints; any other type goes to
		// onAggregationTypeNotSupported, which throws.
		switch (aggregationType)
		{
			case MAX:
			{
				return new OlapFactColumnMaxLongAggregator();
			}

			case MIN:
			{
				return new OlapFactColumnMinLongAggregator();
			}

			case SUM:
			{
				return new OlapFactColumnSumLongAggregator();
			}

			case AVG_LEAVES:
			{
				return new OlapFactColumnAvgLeavesAggregator();
			}

			case DISTINCT_COUNT:
			{
				return new OlapFactColumnDistinctCountIntAggregator();
			}

			case SUM_SQUARE:
			{
				return new OlapFactColumnSumSquareLongAggregator();
			}

			case VECTOR:
			{
				return new OlapFactColumnSumVectorAggregator();
			}
			case VECTOR_SORTED:
			{
				return new OlapFactColumnSumVectorSortedAggregator();
			}
			case VECTOR_UNIQUE:
			{
				return new OlapFactColumnSumVectorUniqueAggregator();
			}
			case COUNT:
			{
				return new OlapFactColumnCountExAggregator();
			}
			default:
			{
				return onAggregationTypeNotSupported(aggregationType);
			}
		}
	}
	@Override
	public void aggregateRange( Aggregator aggregator, int startRowId, int endRowId)
	{
		// The marker is passed with every aggregation call because nulls exist only as that int
		// value inside the list.
		facts.aggregateRange( aggregator, startRowId, endRowId, NULL_MARKER);
	}
	@Override
	public void aggregatePoint( Aggregator aggregator, int rowId)
	{
		facts.aggregatePoint( aggregator, rowId, NULL_MARKER);
	}
	@Override
	public OlapScalarEntity getValuedForDrillthrough(int rowId)
	{
		// A null row is reported as the empty entity; any other value becomes a numeric entity.
		if (isNullFact(rowId))
		{
			return OlapEmptyEntity.INSTANCE;
		}
		final int rawValue = getRawFact(rowId);
		return new OlapNumericEntity(rawValue);
	}
	@Override
	public void aggregatePoints( Aggregator aggregator, int[] rowIds, int len)
	{
		facts.aggregatePoints( aggregator, rowIds, len, NULL_MARKER);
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
	 * Guards all writes and lookups: e.g. with hasNulls and minValue=1 the marker is 0, so adding
	 * 0 throws a builder error carrying the column id and the marker.
	 */
	private void assertNotNullMarker( int val)
	{
		if (val==NULL_MARKER)
		{
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER, id.toStringForError(), NULL_MARKER);
		}
	}

	@Override
	public int lookup(Comparable lookupValue, int start)
	{
		// A key that is not an Integer cannot match any row and yields -1 without searching; an
		// Integer equal to the marker throws.
		if (!( lookupValue instanceof Integer ))
		{
			return -1;
		}
		int value = (Integer) lookupValue;
		assertNotNullMarker(value);
		return facts.lookup( value, start);
	}

	@Override
	public int binarySearch( CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator)
	{
		// A non-Integer key returns Integer.MIN_VALUE rather than an insertion-point code.
		if (!( compKey instanceof Integer ))
		{
			return Integer.MIN_VALUE;
		}

		int value = (Integer) compKey;
		// sortList holds row ids in sorted order, so the bounds index sortList and each probe
		// reads the fact of the row found there.
		int low = 0;
		int high = sortList.size() - 1;

		while (low <= high)
		{
			// An unsigned shift keeps the midpoint correct even if low + high overflows int.
			final int mid = (low + high) >>> 1;

			final int misKeySortedIdx = sortList.getInt( mid);
			final int midVal = getRawFact(misKeySortedIdx);

			// Equal raw values are only a tie; the extra comparator, when given, decides using the
			// row's other columns.
			long comp = value<midVal? -1 : (value==midVal? 0 : 1);
			// hypercube keeps on comparing dimension entities
			if (0==comp && extraComparator!=null)
			{
				comp = extraComparator.compareOtherColumns( misKeySortedIdx);
			}
			if (comp > 0)
			{
				low = mid + 1;
			}
			else if (comp < 0)
			{
				high = mid - 1;
			}
			else
			{
				return mid;
			}
		}
		// Not found gives -(insertion point) - 1, e.g. sorted values 10, 20, 30 searched for 25
		// end with low=2 and return -3.
		return -low - 1;
	}
}
