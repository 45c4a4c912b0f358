package rallemex.xmla.model.common;

/**
 * Result set indicating absence of any response data, for example discover of cubes.
 */
public class XmlaBlankDataSet implements IXmlaDataSet {

  /**
   * This always returns true, whatever the context.
   */
  @Override
  public boolean isBlank() {
    return true;
  }
}
