package rallemex.iccube.builder2.cruncher;

/**
 * One column analyser, fed values one at a time from a row stream and summarised by report.
 */
public interface IUxCruncherColumn {

  /**
   * @param newValue the new data item retrieved from a continous flow
   * @return {@code true} if analysis should continue, {@code false} if no further examination of the flow is necessary
   */
  boolean analyse(Comparable newValue);

  String report();
}
