/*
 * Base class for fact columns whose values are Comparable objects held in one list, which the
 * subclass picks through createFactPaginatedList. Size, memory use, file cleanup, row reads,
 * appends, aggregation and linear lookup all go to that list. The only write to an existing row
 * that is allowed is a cell update; every other row-aggregation mode throws. binarySearch finds a
 * key through a separate list of row ids kept in value order.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnGenericAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public abstract class OlapComparableScalarEntityFactColumn<T extends Comparable> extends OlapScalarEntityFactColumn<T>
{
    protected final IOlapFactComparableList facts;

    protected OlapComparableScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        // The subclass override runs here, before the subclass's own fields are set, so it may use
        // only the factory and this.
        facts = createFactPaginatedList(listFactory);
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner)
    {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "object";
    }

    @Override
    public long sizeOf()
    {
        return facts.sizeOf();
    }

    @Override
    public long sizeOfFiles()
    {
        return facts.sizeOfFiles();
    }

    protected abstract IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory);

    @Override
    public int size()
    {
        return facts.size();
    }

    @Override
    public boolean isNullFact(int rowId)
    {
        // A row counts as null exactly when the list stores null there, which is what
        // addNewNullFact appends.
        return getRawFact(rowId) == null;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public Comparable getValueAsObject(int rowId)
    {
        return facts.getQuick(rowId);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public Comparable getRawFact(int rowId)
    {
        return facts.getQuick(rowId);
    }

    @Override
    protected void addNewNullFact()
    {
        facts.add(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void addNewNonNullFact(T value)
    {
        facts.add(value);
    }

    @Override
    public void setValueAt(int rowId, @Nullable T value, OlapFactRowAggregationType factRowAggregationType)
    {
        // Only a cell update overwrites a row. A null value first sets the column's has-nulls
        // flag, so code that checks hasNulls knows it can no longer assume every row is filled.
        if (factRowAggregationType == OlapFactRowAggregationType.UPDATE_ON_CELL)
        {
            if (value == null)
            {
                setHasNulls();
            }
            facts.setQuick(rowId, value);
            return;
        }

        // Every other mode fails with NO_AGGREGATION_FOR_COLUMN_TYPE, naming the column's class
        // and id.
        throw new CdRuntimeException(null, new OlapError(OlapErrorCode.NO_AGGREGATION_FOR_COLUMN_TYPE, getColumnType().getSimpleName(), id.toStringForError()));
    }

    protected abstract Class<T> getColumnType();

    @Override
    public OlapScalarEntityFactColumn.Aggregator createAggregator(OlapAggregationType aggregationType)
    {
        // The three vector types get dedicated comparable aggregators, and every other type falls
        // through to the generic aggregator.
        switch (aggregationType)
        {
            case VECTOR:
            {
                return new OlapFactVectorComparableAggregator();
            }

            case VECTOR_SORTED:
            {
                return new OlapFactVectorSortedComparableAggregator();
            }

            case VECTOR_UNIQUE:
            {
                return new OlapFactVectorUniqueComparableAggregator();
            }
        }

        return new OlapFactColumnGenericAggregator(null, aggregationType);
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId)
    {
        facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId)
    {
        facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len)
    {
        facts.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim)
    {
        // Any distinct-count optimisation other than NONE is applied to these columns.
        return distinctCountOptim != DistinctCountOptimType.NONE;
    }

    @Override
    public void trimToSize()
    {
        facts.trimToSize();
    }

    @Override
    public int lookup(Comparable lookupValue, int start)
    {
        return facts.lookup(lookupValue, start);
    }

    /**
     * sortList holds row ids sorted by their values, and the search probes the value of the row at
     * each position. A hit returns the position in sortList, not the row id; a miss returns
     * -(insertion point)-1. For example, with values [a, c, e] and key d: mid=1 gives c, so low=2;
     * mid=2 gives e, so high=1; the loop ends and returns -3, meaning insert at 2.
     */
    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator)
    {
        int low = 0;
        int high = (sortList.size() - 1);

        while (low <= high)
        {
            // The unsigned shift keeps the midpoint correct even when low+high overflows int.
            int mid = (low + high) >>> 1;
            int misKeySortedIdx = sortList.getInt(mid);
            Object midVal = getValueAsObject(misKeySortedIdx);

            int comp = compKey.compareTo(midVal);

            // Use the other columns to break ties
            if (comp == 0 && extraComparator != null)
            {
                // When the tie-breaker also returns 0, the probed position counts as an exact
                // match.
                comp = extraComparator.compareOtherColumns(misKeySortedIdx);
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
        return -low - 1;  // key not found.
    }
}
