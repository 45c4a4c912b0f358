/*
 * Wraps the Date supplied by the base date function into a date scalar entity, the single step
 * that differs from StringToDateTime.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Date;

public class OlapStringToDateFunction extends OlapBaseDateFunction
{
    public static final String NAME = "StringToDate";

    public OlapStringToDateFunction()
    {
        super(NAME);
    }

    @Override
    protected OlapScalarEntity asScalarEntity(Date date)
    {
        return new OlapDateEntity(date);
    }
}
