/*
 * Scalar function that turns a time-level member into the date that the member's level type gives
 * as its next date from the member's key. Date keys produce a date and date-time keys produce a
 * date-time. An MDX null member gives an empty scalar, while a level with no type, or a key of any
 * other class, reports a TYPE_MISMATCH error.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.io.Serializable;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OlapDatesEndPeriodTimeDimensionFunction extends OlapScalarEntityFunction {

    public static final String NAME = "dtEndPeriod";
    /**
     * One argument, read at index 0 as the member.
     */
    protected static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapDatesEndPeriodTimeDimensionFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapMember member = args.toMember(context, 0);

        if (member.isMdxNull()) {
            // An MDX null member returns an empty scalar before its level is looked at.
            return asEmpty();
        }

        OlapLevelType levelType = member.getLevel().getLevelType();
        // getNextDate is called on the level type below, so a level with no type cannot be
        // resolved and is reported instead.
        if (levelType == null) {
            return onFunctionError(context, OlapErrorCode.TYPE_MISMATCH, new Serializable[]{"time level", "no level type"});
        }

        Comparable key = member.getKeyValue();
        if (key instanceof LocalDate) {
            // The LocalDate key is widened to midnight of that day because getNextDate takes a
            // LocalDateTime. toLocalDate then drops the time part again, so the result stays a
            // plain date.
            LocalDate nextDate = levelType.getNextDate(((LocalDate) key).toLocalDateTime(LocalTime.MIDNIGHT))
                    .toLocalDate();
            return new OlapDateEntity(nextDate);
        } else if (key instanceof LocalDateTime) {
            return new OlapDateTimeEntity(levelType.getNextDate(((LocalDateTime) key)));
        } else {
            // The error names the key's full class name as the type that was actually found.
            return onFunctionError(context, OlapErrorCode.TYPE_MISMATCH,
                    new Serializable[]{"Member with a LocalDate/LocalDateTime key", key.getClass().getName()});
        }
    }


}
