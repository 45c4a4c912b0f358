/*
 * Implements IsHalfYearLevel by supplying HALF_YEAR as the expected level type to the shared test
 * in OlapIsLevelTypeFunction, which performs the comparison.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.enums.OlapLevelType;

import org.jetbrains.annotations.NotNull;

public class OlapIsHalfYearLevelFunction extends OlapIsLevelTypeFunction {
    public static final String NAME = "IsHalfYearLevel";

    public OlapIsHalfYearLevelFunction() {
        super(NAME);
    }

    @NotNull
    @Override
    protected OlapLevelType getExpectedLevelType() {
        return OlapLevelType.HALF_YEAR;
    }
}
