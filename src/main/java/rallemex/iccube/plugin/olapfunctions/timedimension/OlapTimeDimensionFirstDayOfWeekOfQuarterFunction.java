package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/** Returns the day member of the first working day of the same week of first working
 *  week in the same quarter as the specified day. */
public class OlapTimeDimensionFirstDayOfWeekOfQuarterFunction extends OlapTimeDimensionDayOfWeekOfFunction
{
	public static final String NAME = "FirstDayOfWeekOfQuarter";

	public OlapTimeDimensionFirstDayOfWeekOfQuarterFunction()
	{
		super(NAME);
	}

	@Override
	protected LocalDateTime apply(LocalDateTime t, OlapNumericEntity[] parameters)
	{
		// The first extra argument (parameters[1]) is passed as an integer. The function is
		// registered with one argument by default, so parameters would be null unless the base
		// class supplies more.
		return ic3DateTime.firstDayOfWeekOfQuarter(t, firstAsInteger(parameters));
	}

	@Override
	protected LocalDate apply(LocalDate t, OlapNumericEntity[] parameters)
	{
		// Same as the LocalDateTime overload, applied to date-only keys.
		return ic3DateTime.firstDayOfWeekOfQuarter(t, firstAsInteger(parameters));
	}

	@Override
	protected OlapLevelType getLevelChanged()
	{
		// The member's level must be YEAR or finer; a level coarser than YEAR is rejected in
		// getNavigatedMember.
		return OlapLevelType.YEAR;
	}
}
