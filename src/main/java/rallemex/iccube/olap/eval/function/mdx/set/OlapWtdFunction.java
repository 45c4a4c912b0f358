/*
 * Defines Wtd as the shared periods-to-date function fixed to week-level periods through
 * getLevelType.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.enums.OlapLevelType;

public class OlapWtdFunction extends OlapBaseTimePeriodsToDateFunction {

    public static final String NAME = "Wtd";

    public OlapWtdFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapLevelType getLevelType() {
        return OlapLevelType.WEEK;
    }
}
