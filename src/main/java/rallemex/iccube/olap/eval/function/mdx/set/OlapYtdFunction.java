/*
 * Defines Ytd as the shared periods-to-date function fixed to year-level periods through
 * getLevelType.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.enums.OlapLevelType;

public class OlapYtdFunction extends OlapBaseTimePeriodsToDateFunction {

    public static final String NAME = "Ytd";

    public OlapYtdFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapLevelType getLevelType() {
        return OlapLevelType.YEAR;
    }
}
