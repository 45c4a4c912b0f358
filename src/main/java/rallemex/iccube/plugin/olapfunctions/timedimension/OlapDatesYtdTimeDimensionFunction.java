package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.function.Predicate;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/** It's like YTD measure functions, but this works for the time dimension members at the given time dimension level. */
public class OlapDatesYtdTimeDimensionFunction extends OlapDatesTimeDimensionFunction
{
	/**
	 * Registered function name, passed unchanged to the superclass constructor.
	 */
	public static final String NAME = "DatesYtd";

	public OlapDatesYtdTimeDimensionFunction()
	{
		super(NAME);
	}

	@Override
	protected Predicate<OlapMember> filter(LocalDateTime t)
	{
		// A member passes when its key falls in the same calendar year as t, e.g. any 2021 key for
		// t = 2021-06-15.
		int i = t.getYear();
		// The cast assumes every member key is a LocalDateTime; other key types throw
		// ClassCastException.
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
