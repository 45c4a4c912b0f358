/*
 * Wraps the Date supplied by the base date function into a date-time scalar entity; StringToDate
 * differs only in building a date entity instead.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Date;

public class OlapStringToDateTimeFunction extends OlapBaseDateFunction
{
    public static final String NAME = "StringToDateTime";

    public OlapStringToDateTimeFunction()
    {
        super(NAME);
    }

    @Override
    protected OlapScalarEntity asScalarEntity(Date date)
    {
        return new OlapDateTimeEntity(date);
    }
}
