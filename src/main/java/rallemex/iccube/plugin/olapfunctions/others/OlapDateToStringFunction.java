/*
 * Formats a date value as text. evalForCluster accepts java.util.Date, Joda LocalDate or Joda
 * LocalDateTime and converts the value to a Date. It then formats it with a SimpleDateFormat built
 * from the pattern argument and the optional locale argument. An MDX null date is returned
 * unchanged.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * 
 * <p> The function converts a date to a string using a SimpleDateFormat pattern
 * and an optional locale.
 * 
 */
public class OlapDateToStringFunction extends OlapScalarEntityFunction {
    public static final String NAME = "DateToString";
	/**
	 * Two or three arguments are allowed: the date, the pattern and, optionally, the locale.
	 * Positions 1 and 2 are read as values.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				case 1:
				case 2:
					return OlapFunctionArgumentType.VALUE;
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapDateToStringFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		OlapScalarEntity entity = args.toValue(context, 0, "date");
		// A null input yields the null entity itself, not an empty string.
		if (entity.isMdxNull()) {
			return entity;
		}
		
		Date date = null;
		Object entityAsValue = entity.asValue();
		if (entityAsValue instanceof Date) {
			date = (Date) entityAsValue;
		} else if (entityAsValue instanceof LocalDate) {
			// Joda's toDate interprets the local value in the JVM default time zone.
			date = ((LocalDate) entityAsValue).toDate();
		} else if (entityAsValue instanceof LocalDateTime) {
			date = ((LocalDateTime) entityAsValue).toDate();
		} else {
			// Any other value type goes to the type mismatch error, which names date|datetime as
			// the expected types.
			return args.onFunctionArgTypeMismatchError(context, 0, "date|datetime", entity.getFriendlyTypeName());
		}

		String pattern = args.toString(context, 1);
		Locale locale = args.toOptionalLocale(context, 2);
		// A new formatter is built on every evaluation, so no formatter instance is shared between
		// calls.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		String dateAsString = formatter.format(date);

		return new OlapStringEntity(dateAsString);
	}
}
