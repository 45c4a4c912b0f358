/*
 * Time granularities a level column can report, with a converter from OlapLevelType that matches
 * constants of identical name.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.enums.OlapLevelType;

import org.jetbrains.annotations.Nullable;

public enum OlapResMdxTidyMaterializedTableMemberSubType {
    YEAR,
    HALF_YEAR,
    QUARTER,
    MONTH,
    WEEK,
    DAY,
    DAY_MONTH,
    DAY_YEAR,
    HOUR,
    HALF_HOUR,
    QUARTER_HOUR,
    MINUTE,
    SECOND
    ;

    /**
     * Overloads, and does not replace, the generated valueOf(String). Null covers both a null
     * input and any level type not listed in the switch; for example MONTH maps to MONTH.
     */
    public static @Nullable OlapResMdxTidyMaterializedTableMemberSubType valueOf(@Nullable OlapLevelType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case YEAR: return YEAR;
            case HALF_YEAR: return HALF_YEAR;
            case QUARTER: return QUARTER;
            case MONTH: return MONTH;
            case WEEK: return WEEK;
            case DAY: return DAY;
            case DAY_MONTH: return DAY_MONTH;
            case DAY_YEAR: return DAY_YEAR;
            case HOUR: return HOUR;
            case HALF_HOUR: return HALF_HOUR;
            case QUARTER_HOUR: return QUARTER_HOUR;
            case MINUTE: return MINUTE;
            case SECOND: return SECOND;
            default: return null;
        }
    }
}
