package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * A list of {@link IXmlaAxisInfo} extracted from the OlapInfo of the multi-dimensional data-set.
 */
public interface IXmlaAxesInfo {

  /**
   * True when the OlapInfo carries no axis info.
   */
  boolean isEmpty();

  List<? extends IXmlaAxisInfo> getAxisInfo();
}
