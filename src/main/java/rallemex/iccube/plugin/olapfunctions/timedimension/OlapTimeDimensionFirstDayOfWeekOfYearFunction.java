package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/** Returns the day member of the first working day of the first week of firstweek_number
 *  in the same year as the specified day. */
public class OlapTimeDimensionFirstDayOfWeekOfYearFunction extends OlapTimeDimensionDayOfWeekOfFunction
{
	public static final String NAME = "FirstDayOfWeekOfYear";

	public OlapTimeDimensionFirstDayOfWeekOfYearFunction()
	{
		super(NAME);
	}

	@Override
	protected LocalDateTime apply(LocalDateTime t, OlapNumericEntity[] parameters)
	{
		// Delegates to ic3DateTime with the integer from the first extra argument.
		return ic3DateTime.firstDayOfWeekOfYear(t, firstAsInteger(parameters));
	}

	@Override
	protected LocalDate apply(LocalDate t, OlapNumericEntity[] parameters)
	{
		// Same as the LocalDateTime overload, but for LocalDate keys.
		return ic3DateTime.firstDayOfWeekOfYear(t, firstAsInteger(parameters));
	}

	@Override
	protected OlapLevelType getLevelChanged()
	{
		// Levels coarser than YEAR are rejected before navigation.
		return OlapLevelType.YEAR;
	}
}
