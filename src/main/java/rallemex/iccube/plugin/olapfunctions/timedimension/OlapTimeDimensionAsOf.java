/*
 * Implements dtAsOf, which takes a level, hierarchy or dimension plus a value. It converts the
 * value to the key class of the resolved level, LocalDate or LocalDateTime, and hands it to the
 * shared lookup in OlapTimeDimensionAsOfBase.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/** Returns the member with a time key value which is for a given level set equal to a given value. */
public class OlapTimeDimensionAsOf extends OlapTimeDimensionAsOfBase
{
	public static final String NAME = "dtAsOf";

	public OlapTimeDimensionAsOf()
	{
		// Exactly two arguments: position 0 keeps the default argument type and position 1 is
		// typed VALUE.
		super(NAME, new OlapFunctionArgs(2)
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
		// The base class decides isDateType from the level's key type, so the scalar is converted
		// to the same class the level's keys use.
		OlapScalarEntity<?> key = args.asScalar(context, 1);
		if (isDateType)
		{
			return key.asJavaNativeValue(LocalDate.class);
		}
		else
		{
			return key.asJavaNativeValue(LocalDateTime.class);
		}
	}
}
