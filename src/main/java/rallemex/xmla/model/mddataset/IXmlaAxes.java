package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * A collection of {@link IXmlaAxis}.
 */
public interface IXmlaAxes {

  /**
   * The axes of the data set, which can include the slicer as well as the columns and rows.
   */
  List<? extends IXmlaAxis> getAxes();
}
