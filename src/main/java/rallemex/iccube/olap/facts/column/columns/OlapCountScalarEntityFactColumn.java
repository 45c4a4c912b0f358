/*
 * Counts rows on top of a boolean column: each non-null input is stored as TRUE, so only whether a
 * row has a value matters. While the column has never recorded a null, range and multi-point
 * aggregation add the row count directly without reading the list; once nulls exist, they fall
 * back to the boolean per-row path. COUNT is the only aggregation this column creates.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnCountAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public class OlapCountScalarEntityFactColumn extends OlapBooleanScalarEntityFactColumn
{
    public OlapCountScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "count";
    }

    @Override
    protected void addNewNonNullFact(Object value)
    {
        // The incoming value is thrown away, and only the fact that the row exists is kept.
        super.addNewNonNullFact(true);
    }

    @Override
    protected void setRawFact(int rowId, @Nullable Object value)
    {
        // Any non-null value is stored as TRUE, so stored data stays a presence flag.
        super.setRawFact(rowId, value == null ? null : Boolean.TRUE);
    }

    @Override
    protected void doAggregateFact(int rowId, Object value)
    {
        // Aggregating into an existing row just marks it as present.
        super.setRawFact(rowId, Boolean.TRUE);
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId)
    {
        if (!hasNulls())
        {
            // With no nulls every row counts, so rows 10 to 15 add 15 - 10 = 5.
            aggregator.aggregate(endRowId - startRowId);
        }
        else
        {
            super.aggregateRange(aggregator, startRowId, endRowId);
        }
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId)
    {
        // With no nulls every row counts; otherwise only a non-null row adds 1.
        if (!hasNulls() || !isNullFact(rowId))
        {
            aggregator.aggregate(1L);
        }
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len)
    {
        if (!hasNulls())
        {
            // len alone is the count because none of the rows can be null.
            aggregator.aggregate(len);
        }
        else
        {
            super.aggregatePoints(aggregator, rowIds, len);
        }
    }

    @Override
    public OlapScalarEntityFactColumn.Aggregator createAggregator(OlapAggregationType aggregationType)
    {
        if (aggregationType == OlapAggregationType.COUNT)
        {
            return new OlapFactColumnCountAggregator();
        }

        // Every other aggregation type goes to the unsupported-type handler.
        return onAggregationTypeNotSupported(aggregationType);
    }
}
