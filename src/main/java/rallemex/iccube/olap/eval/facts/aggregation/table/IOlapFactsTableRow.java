/*
 * Gives an aggregator read access to the current fact row by zero-based column index. It offers
 * boxed values through getValue and primitive quick reads per type. The typed getters are built on
 * getValue: they return null for a null cell and throw a RuntimeException naming the aggregator
 * when the stored type doesn't fit.
 */
package rallemex.iccube.olap.eval.facts.aggregation.table;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public interface IOlapFactsTableRow
{
	String getAggregatorName();

	/**
	 * Zero based.
	 */
	Comparable getValue(int columnIdx);

	int getQuickInteger(int columnIdx);

	long getQuickLong(int columnIdx);

	float getQuickFloat(int columnIdx);

	double getQuickDouble(int columnIdx);

	int getQuickDateMillis(int columnIdx);

	long getQuickDateTimeMillis(int columnIdx);

	default double getDoubleOrZero(int columnIdx)
	{
		double v = getQuickDouble(columnIdx);
		// Negative infinity is the quick-null marker the fact-table context reports for doubles,
		// so a missing cell reads as 0. A real negative-infinity value also becomes 0.
		return v == Double.NEGATIVE_INFINITY ? 0 : v;
	}

	@Nullable
	default Double getAsDouble(int columnIdx)
	{
		Comparable value = getValue(columnIdx);
		// Booleans map to 1 or 0 so that flag columns can be summed. Any other value that is not a
		// Number throws.
		if ((value instanceof Boolean bool))
		{
			return bool ? 1d : 0d;
		}
		Number number = checkType(Number.class, columnIdx, value);
		return number == null ? null : number.doubleValue();
	}

	@Nullable
	default Integer getAsInteger(int columnIdx)
	{
		Comparable value = getValue(columnIdx);
		// intValue truncates and can wrap, so a stored 2.7 reads as 2.
		Number number = checkType(Number.class, columnIdx, value);
		return number == null ? null : number.intValue();
	}

	@Nullable
	default Long getAsLong(int columnIdx)
	{
		Comparable value = getValue(columnIdx);
		Number number = checkType(Number.class, columnIdx, value);
		return number == null ? null : number.longValue();
	}

	@Nullable
	default String getAsString(int columnIdx)
	{
		Comparable value = getValue(columnIdx);
		// Only String values pass. A numeric cell throws instead of being converted to text.
		return checkType(String.class, columnIdx, value);
	}

	@Nullable
	default LocalDate getAsDate(int columnIdx)
	{
		Comparable value = getValue(columnIdx);
		return toLocalDate(value);
	}

	@Nullable
	default LocalDateTime getAsDateTime(int columnIdx)
	{
		Comparable value = getValue(columnIdx);
		return checkType(LocalDateTime.class, columnIdx, value);
	}

	@Nullable
	default Boolean getAsBoolean(int columnIdx)
	{
		Comparable value = getValue(columnIdx);
		if (value == null)
		{
			return null;
		}
		if (value instanceof Boolean b)
		{
			return b;
		}
		else
		{
			// A boolean column must hold a real Boolean. A number such as 1 is rejected here, even
			// though getAsDouble accepts Booleans.
			return throwException("Cast exception for column '" + columnIdx + "'. Expected Boolean type got " + value.getClass().getSimpleName());
		}
	}

	default LocalDate toLocalDate(Comparable value)
	{
		if (value == null)
		{
			return null;
		}
		// A LocalDateTime cell is cut to its date part, so date-time columns can be read as dates.
		if (value instanceof LocalDate)
		{
			return (LocalDate) value;
		}
		else if (value instanceof LocalDateTime)
		{
			return ((LocalDateTime) value).toLocalDate();
		}
		else
		{
			// Any other type goes to Joda's LocalDate(Object) constructor, which throws if it
			// cannot convert that type.
			return new LocalDate(value);
		}
	}

	default <T> T checkType(Class<T> type, int columnIdx, Object value)
	{
		if (value == null)
		{
			return null;
		}
		// The check uses isAssignableFrom, so subclasses pass; for example, an Integer is accepted
		// where Number is asked for.
		if (!type.isAssignableFrom(value.getClass()))
		{
			return throwException("Cast exception for column '" + columnIdx + "'. Expected type " + type.getSimpleName() + " got " + value.getClass().getSimpleName());
		}
		return (T) value;
	}

	/**
	 * This method always throws. The generic return type lets typed getters write "return
	 * throwException(...)".
	 */
	default <T> T throwException(String mess)
	{
		String tableName = getAggregatorName();
		throw new RuntimeException(mess + " in Table Aggregation : '" + tableName + "'");
	}
}
