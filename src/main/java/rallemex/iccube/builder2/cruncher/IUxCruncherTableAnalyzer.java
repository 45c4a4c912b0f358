package rallemex.iccube.builder2.cruncher;

import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

public interface IUxCruncherTableAnalyzer {

  /**
   * Analyse the table row
   *
   * @param row the current row
   * @return {@code false} if we should stop iterate on the table
   */
  boolean analyse(IOlapBuilderTableRow row);


}
