/*
 * Returns the number of days between two date arguments as a numeric entity. Both arguments are
 * read as date entities, their values go to CdJodaTimeUtil.daysBetween, and the resulting long is
 * wrapped.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import org.joda.time.CdJodaTimeUtil;

/**
 * 
 * <p> The function returns the number of days between two dates: the first and the second parameter.
 * 
 */	
public class OlapDaysBetweenFunction extends OlapScalarEntityFunction {
    public static final String NAME = "DaysBetween";
	/**
	 * Exactly two arguments are required. The switch has only a default branch, so both positions
	 * keep the parent's type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapDaysBetweenFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		// collect arguments
		OlapDateEntity date1 = args.toDate(context, 0);
		OlapDateEntity date2 = args.toDate(context, 1);

		// create numeric for the result
		long numberDays = CdJodaTimeUtil.daysBetween(date1.value(), date2.value());
		// The long day count is stored directly in the numeric entity.
		return new OlapNumericEntity(numberDays);
	}
}
