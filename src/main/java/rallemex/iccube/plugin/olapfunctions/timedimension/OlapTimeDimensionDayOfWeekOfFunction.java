package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the functions that move a date to a given weekday of its month, quarter or year: the
 * first parameter is the weekday (1 for Monday to 7 for Sunday), and the Nth variants take the
 * occurrence as second parameter.
 */
public abstract class OlapTimeDimensionDayOfWeekOfFunction extends OlapTimeDimensionFunction
{
	OlapTimeDimensionDayOfWeekOfFunction(String name)
	{
		this(name, false);
	}

	OlapTimeDimensionDayOfWeekOfFunction(String name, boolean withNth)
	{
		// The Nth variants take a third argument, the occurrence. Only the weekday at index 1 is
		// range-checked here.
		super(name, withNth ? ARGS_3 : ARGS_2);
	}

	@Nullable
	@Override
	protected String validateParameter(int i, OlapNumericEntity parameter)
	{
		if (i == 1)
		{
			// The cast truncates toward zero, so 7.9 passes as 7 and 0.5 fails as 0.
			int weekday = (int) parameter.value();
			if (weekday < 1 || weekday > 7)
			{
				return "day of week expected between 1 (Monday) and 7 (Sunday) : " + weekday;
			}
		}
		return null;
	}
}
