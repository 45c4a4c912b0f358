package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;

/** Returns the member which has the given level key value with the current date/time minus one day. */
public class OlapTimeDimensionAsOfYesterday extends OlapTimeDimensionAsOfBase
{
	public static final String NAME = "dtAsOfYesterday";

	public OlapTimeDimensionAsOfYesterday()
	{
		super(NAME, new OlapFunctionArgs(1));
	}

	@Override
	Object getLookupKey(GFContext context, GFFunctionArgs args, boolean isDateType)
	{
		if (isDateType)
		{
			// One day before the request's today, the same as dtAsOfToday with an offset of -1.
			return context.getTodayForRequest().minusDays(1);
		}
		else
		{
			return context.getNowForRequest().minusDays(1);
		}
	}
}
