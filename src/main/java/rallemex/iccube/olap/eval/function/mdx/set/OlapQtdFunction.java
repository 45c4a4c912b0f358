/*
 * Quarter-to-date: reuses the base periods-to-date logic with the quarter level type.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.enums.OlapLevelType;

public class OlapQtdFunction extends OlapBaseTimePeriodsToDateFunction {
  public final static String NAME = "Qtd";

  public OlapQtdFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected OlapLevelType getLevelType() {
    return OlapLevelType.QUARTER;
  }
}
