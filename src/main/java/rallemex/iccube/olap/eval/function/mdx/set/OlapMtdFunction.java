/*
 * Period-to-date for months: the base class does all evaluation and ARGS comes from it, and only
 * the level type is fixed here as MONTH.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.enums.OlapLevelType;

public class OlapMtdFunction extends OlapBaseTimePeriodsToDateFunction {

    public static final String NAME = "Mtd";

    public OlapMtdFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapLevelType getLevelType() {
        return OlapLevelType.MONTH;
    }

}
