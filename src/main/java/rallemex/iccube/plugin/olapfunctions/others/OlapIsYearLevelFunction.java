/*
 * Provides IsYearLevel by reusing the parent's level-type test with YEAR as the expected type. The
 * constructor only passes on the function name.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.enums.OlapLevelType;

import org.jetbrains.annotations.NotNull;

/**
 * Represents: <code>IsYearLevel</code>.
 * <br>
 */
public class OlapIsYearLevelFunction extends OlapIsLevelTypeFunction
{
  public static final String NAME = "IsYearLevel";

  public OlapIsYearLevelFunction()
  {
    super(NAME);
  }

  @Override
  @NotNull
  protected OlapLevelType getExpectedLevelType()
  {
    return OlapLevelType.YEAR;
  }
}
