package rallemex.xmla.model.common;

/**
 * Data set results report through this whether they hold any records.
 */
public interface IXmlaDataSet {

  /**
   * Interface which is used for {@link XmlaEmpty} and {@link XmlaRowSet}. For such classes it is possible
   * to check if at least one record was returned. Cube discover returns {@link XmlaBlankDataSet} for its unsupported strategy.
   */
  public boolean isBlank();
}
