/*
 * Implements IsDayLevel by supplying DAY as the expected level type to the shared test in
 * OlapIsLevelTypeFunction, which performs the comparison.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.enums.OlapLevelType;

import org.jetbrains.annotations.NotNull;

public class OlapIsDayLevelFunction extends OlapIsLevelTypeFunction {
    public static final String NAME = "IsDayLevel";

    public OlapIsDayLevelFunction() {
        super(NAME);
    }

    @NotNull
    @Override
    protected OlapLevelType getExpectedLevelType() {
        return OlapLevelType.DAY;
    }
}
