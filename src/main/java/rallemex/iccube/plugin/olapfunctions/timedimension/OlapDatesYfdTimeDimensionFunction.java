/*
 * Supports the DatesYfd time-dimension function by building a same-year predicate from a reference
 * LocalDate or LocalDateTime. A member passes when its key has the reference year, for example
 * 2021 from 2021-03-15. The function reports YEAR as the level it changes, and the inherited base
 * class applies all of these hooks.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.function.Predicate;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/** It's like YTD measure functions, but this works for the time dimension members at the given time dimension level. */
public class OlapDatesYfdTimeDimensionFunction extends OlapDatesTimeDimensionFunction
{
	public static final String NAME = "DatesYfd";

	public OlapDatesYfdTimeDimensionFunction()
	{
		super(NAME);
	}

	@Override
	protected boolean direction()
	{
		// The base class reads this constant flag; this subclass always returns true.
		return true;
	}

	@Override
	protected Predicate<OlapMember> filter(LocalDateTime t)
	{
		int i = t.getYear();
		// The year is captured once, so each member test is one integer compare; the key must
		// really be a LocalDateTime for the cast to succeed.
		return m -> ((LocalDateTime) m.getKeyValue()).getYear() == i;
	}

	@Override
	protected Predicate<OlapMember> filter(LocalDate t)
	{
		int i = t.getYear();
		return m -> ((LocalDate) m.getKeyValue()).getYear() == i;
	}

	@Override
	protected OlapLevelType getLevelChanged()
	{
		return OlapLevelType.YEAR;
	}
}
