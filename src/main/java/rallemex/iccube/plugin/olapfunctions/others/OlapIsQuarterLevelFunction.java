/*
 * Implements IsQuarterLevel by supplying QUARTER as the expected level type to the shared test in
 * OlapIsLevelTypeFunction, which performs the comparison.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.enums.OlapLevelType;

import org.jetbrains.annotations.NotNull;

public class OlapIsQuarterLevelFunction extends OlapIsLevelTypeFunction {
    public static final String NAME = "IsQuarterLevel";

    public OlapIsQuarterLevelFunction() {
        super(NAME);
    }

    @NotNull
    @Override
    protected OlapLevelType getExpectedLevelType() {
        return OlapLevelType.QUARTER;
    }
}
