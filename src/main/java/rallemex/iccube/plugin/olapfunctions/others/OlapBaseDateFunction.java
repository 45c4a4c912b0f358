package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the functions that parse a string into a date using a SimpleDateFormat pattern and an
 * optional locale; subclasses choose the entity the parsed date is wrapped into.
 */
public abstract class OlapBaseDateFunction extends OlapScalarEntityFunction
{
    /**
     * Two or three arguments: the string to parse, the SimpleDateFormat pattern and an optional
     * locale. All three are plain values.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3)
    {
        @Override
        public OlapFunctionArgumentType getType(int pos)
        {
            switch (pos)
            {
                case 0:
                case 1:
                case 2:
                    return OlapFunctionArgumentType.VALUE;
                default:
                    return super.getType(pos);
            }
        }
    };

    protected OlapBaseDateFunction(String name)
    {
        super(name, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        // An empty or MDX null string gives an empty result, as nothing is there to parse.
        String dateAsString = args.toString(context, 0, true);
        if (dateAsString == null)
        {
            return asEmpty();
        }

        String pattern = args.toString(context, 1);
        Locale locale = args.toOptionalLocale(context, 2);
        // A new formatter is created on every call, because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
        try
        {
            // The parse starts at the beginning of the string, and text left after a match is
            // ignored. The formatter is lenient by default, so out-of-range fields roll over
            // instead of failing.
            Date date = formatter.parse(dateAsString);
            return asScalarEntity(date);
        }
        catch (ParseException ex)
        {
            // A string the pattern cannot read is reported against argument 0, with the string and
            // the pattern as the error parameters.
            return args.onFunctionError(context, 0, OlapErrorCode.DATE_PARSING_ERROR, dateAsString, pattern);
        }
    }

    /**
     * Never given null, because parse either returns a date or throws.
     */
    protected abstract OlapScalarEntity asScalarEntity(Date date);
}
