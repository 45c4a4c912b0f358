/*
 * Base for columns whose cells are stored as primitive numbers: it reports the NUMERIC tidy type
 * and sort order 0, and implements setValueAt on top of the subclass hooks setRawFact (overwrite)
 * and doAggregateFact (combine into an existing value). The distinct-count transform is requested
 * only when the optimisation setting is AGGRESSIVE.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

/**
 *
 * A scalar for which getter/setters are numeric based
 */
public abstract class OlapRawTypeScalarEntityFactColumn<T> extends OlapScalarEntityFactColumn<T>
{
	protected OlapRawTypeScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
		super(listFactory, id, valueInputType);
	}

	@Override
	public OlapScalarEntityTidyType getTidyEntityType() {
		return OlapScalarEntityTidyType.NUMERIC;
	}

	@Override
	public int getSortOrder() {
		return 0;
	}

	@Override
	public final void setValueAt( int rowId, Object value, OlapFactRowAggregationType factRowAggregationType)
	{
		// UPDATE_ON_CELL always overwrites, including with null. Otherwise a null cell takes the
		// incoming value (even null), a non-null cell has a non-null value aggregated in, and a
		// null value leaves a non-null cell unchanged.
		if (factRowAggregationType == OlapFactRowAggregationType.UPDATE_ON_CELL)
		{
			setRawFact(rowId, value);
		}
		else
		{
			// an empty cell takes the value, otherwise a non-null value is aggregated into it
			if (isNullFact(rowId))
			{
				setRawFact(rowId, value);
			}
			else if (value != null)
			{
				doAggregateFact(rowId, value);
			}
		}
	}

	protected abstract void setRawFact(int rowId, @Nullable Object value);
	protected abstract void doAggregateFact(int rowId, Object value);

	@Override
	public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim)
	{
		return distinctCountOptim== DistinctCountOptimType.AGGRESSIVE;
	}
}
