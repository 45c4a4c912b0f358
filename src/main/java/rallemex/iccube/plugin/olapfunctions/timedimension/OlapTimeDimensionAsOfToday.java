/*
 * Implements dtAsOfToday, which looks up the member whose key is the request's current date or
 * date-time. An optional second argument moves that key by a number of days. The request context
 * supplies the current date, so the shared lookup and its fallback in the base class work from
 * that value.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

/** Returns the member which has the given level key value with the current date/time. */
public class OlapTimeDimensionAsOfToday extends OlapTimeDimensionAsOfBase
{
	public static final String NAME = "dtAsOfToday";

	public OlapTimeDimensionAsOfToday()
	{
		// One or two arguments; when present, the second is typed VALUE.
		super(NAME, new OlapFunctionArgs(1, 2)
		{
			@Override
			public OlapFunctionArgumentType getType(int pos)
			{
				return pos < 1 ? super.getType(pos) : OlapFunctionArgumentType.VALUE;
			}
		});
	}

	@Override
	Object getLookupKey(GFContext context, GFFunctionArgs args, boolean isDateType)
	{
		// With no offset argument the lookup key is exactly today or now.
		int days = 0;
		if (args.size() > 1)
		{
			OlapNumericEntity daysV = args.toNumeric(context, 1);
			// intValue drops any fraction; negative values move backwards, so -7 gives the same
			// weekday one week earlier.
			days = daysV.intValue();
		}
		if (isDateType)
		{
			// Date-keyed levels get the request's date, and date-time levels get the request's
			// current date-time.
			return context.getTodayForRequest().plusDays(days);
		}
		else
		{
			return context.getNowForRequest().plusDays(days);
		}
	}
}
