package rallemex.iccube.plugin.olapfunctions.timedimension;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/** Returns the ordinal value for the day of the month for the passed datetime member. */
public class OlapTimeDimensionGetDayOfMonth extends OlapTimeDimensionGet
{
	public static final String NAME = "DayOfMonth";

	public OlapTimeDimensionGetDayOfMonth()
	{
		super(NAME);
	}

	@Override
	protected int apply(LocalDateTime t)
	{
		// Range 1 to 31, taken from the member key.
		return t.getDayOfMonth();
	}

	@Override
	protected int apply(LocalDate t)
	{
		return t.getDayOfMonth();
	}

	public boolean isScalar()
	{
		return false;
	}
}
