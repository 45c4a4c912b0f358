package rallemex.iccube.plugin.olapfunctions.timedimension;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/** Returns the ordinal value for the day of the week for the passed datetime member. */
public class OlapTimeDimensionGetDayOfWeek extends OlapTimeDimensionGet
{
	public static final String NAME = "DayOfWeek";

	public OlapTimeDimensionGetDayOfWeek()
	{
		super(NAME);
	}

	@Override
	protected int apply(LocalDateTime t)
	{
		// ISO numbering: 1 is Monday and 7 is Sunday.
		return t.getDayOfWeek();
	}

	@Override
	protected int apply(LocalDate t)
	{
		return t.getDayOfWeek();
	}

	public boolean isScalar()
	{
		return false;
	}
}
