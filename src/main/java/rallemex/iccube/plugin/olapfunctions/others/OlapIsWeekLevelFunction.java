/*
 * Provides IsWeekLevel by reusing the parent's level-type test with WEEK as the expected type. The
 * constructor only passes on the function name.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.enums.OlapLevelType;

import org.jetbrains.annotations.NotNull;

/**
 * Represents: <code>IsWeekLevel</code>.
 * <br>
 */
public class OlapIsWeekLevelFunction extends OlapIsLevelTypeFunction
{
  public static final String NAME = "IsWeekLevel";

  public OlapIsWeekLevelFunction()
  {
    super(NAME);
  }

  @Override
  @NotNull
  protected OlapLevelType getExpectedLevelType()
  {
    return OlapLevelType.WEEK;
  }
}
