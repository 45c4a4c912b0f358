/*
 * Gives the dtGet functions their shared evaluation: one member argument, whose date or date-time
 * key a subclass turns into an integer. The integer is returned as a numeric entity. Null and All
 * members yield MDX null, and keys of any other class are reported as a key-type error.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class OlapTimeDimensionGet extends OlapFunction
{
	public OlapTimeDimensionGet(String name)
	{
		// The public name is "dtGet" plus the subclass name, for example "dtGetDayOfMonth".
		super("dtGet" + name, new OlapFunctionArgs(1));
	}

	public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		OlapMember member = args.toMember(context, 0, true, true);
		// The All member has no date key to read, so it is treated like a missing member.
		if (member == null || member.isAll())
		{
			return asNull();
		}
		// The key's runtime class chooses the apply overload, so LocalDate and LocalDateTime
		// levels are both supported with no level inspection.
		Comparable dateTime = member.getKeyValue();
		int getValue;
		if (dateTime instanceof LocalDate)
		{
			getValue = apply((LocalDate) dateTime);
		}
		else if (dateTime instanceof LocalDateTime)
		{
			getValue = apply((LocalDateTime) dateTime);
		}
		else
		{
			return (OlapEntity) args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
				member.getLevel().getUniqueName(OlapNameContext.DEFAULT_VALUES),
				dateTime.getClass().getSimpleName());
		}
		// The extracted field is wrapped as a number, for example 15 for a member keyed 2021-03-15
		// under DayOfMonth.
		return new OlapNumericEntity(getValue);
	}

	protected abstract int apply(LocalDateTime t);

	protected abstract int apply(LocalDate t);
}
