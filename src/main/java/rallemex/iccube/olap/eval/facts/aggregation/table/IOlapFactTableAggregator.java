/*
 * Defines the contract for a pluggable aggregator that folds fact-table rows into one scalar
 * result. A caller runs init once with a context and the measure and column names, then feeds rows
 * through onRow, then reads the result from asScalarEntity, which may be null. The default helpers
 * wrap results as error or numeric entities and compare Joda partial dates, so implementations
 * don't rebuild these themselves.
 */
package rallemex.iccube.olap.eval.facts.aggregation.table;

import rallemex.iccube.cluster.node.facts.IFactTableContext;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.olap.entity.scalar.OlapErrorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericFormattedEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapTableAggregationException;

import org.jetbrains.annotations.Nullable;
import org.joda.time.base.AbstractPartial;

public interface IOlapFactTableAggregator extends N_MeasureGroup.IFactAggregator
{
	String getName();

	void init(IFactTableContext context, String measureName, String calculatedColumnName);

	boolean onRow(int rowNumber, IOlapFactsTableRow row);

	@Override
	@Nullable
	OlapScalarEntity asScalarEntity();

	default OlapScalarEntity asError(String errorMessage)
	{
		return new OlapErrorEntity(new OlapTableAggregationException(errorMessage));
	}

	default OlapScalarEntity asNumericEntity(double value)
	{
		return new OlapNumericEntity(value);
	}

	default OlapScalarEntity asNumericEntityWithUnit(@Nullable Double value,
													 String unit,
													 boolean errorOnMismatch)
	{
		// A null value yields null rather than an entity, so the caller treats the result as
		// empty.
		return value == null ? null : new OlapNumericWithUnitEntity(value, unit, errorOnMismatch);
	}

	default OlapScalarEntity asNumericEntity(@Nullable Double value)
	{
		return asNumericEntity(value, null);
	}

	default OlapScalarEntity asNumericEntity(@Nullable Double value, @Nullable String formattedValue)
	{
		// Only when both inputs are null is there no result; a formatted text with no value still
		// produces an entity.
		if (value == null && formattedValue == null)
		{
			return null;
		}

		if (formattedValue == null)
		{
			return new OlapNumericEntity(value);
		}
		else
		{
			// A missing value with a text becomes 0, so (null, "n/a") gives a formatted entity
			// holding 0 and "n/a".
			return new OlapNumericFormattedEntity(value == null ? 0d : value.doubleValue(), formattedValue);
		}
	}

	default boolean isBefore(AbstractPartial left, AbstractPartial right)
	{
		return left.isBefore(right);
	}

	default boolean isBeforeOrEqual(AbstractPartial left, AbstractPartial right)
	{
		// Written as "not after" so that equal partials count as before-or-equal.
		return !left.isAfter(right);
	}

	default boolean isAfter(AbstractPartial left, AbstractPartial right)
	{
		return left.isAfter(right);
	}

	default boolean isAfterOrEqual(AbstractPartial left, AbstractPartial right)
	{
		// Written as "not before" so that equal partials count as after-or-equal.
		return !left.isBefore(right);
	}

	/**
	 * Both bounds are inclusive, and a null start or end leaves that side open, so (null, null, x)
	 * is always true.
	 */
	default boolean isInRange(@Nullable AbstractPartial start, @Nullable AbstractPartial end, AbstractPartial test)
	{
		return (start == null || isAfterOrEqual(test, start))
				&& (end == null || isBeforeOrEqual(test, end));
	}

	default String getUxInfo()
	{
		// Empty by default; implementations override it to supply extra display text.
		return "";
	}
}
