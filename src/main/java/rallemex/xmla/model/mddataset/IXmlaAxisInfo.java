package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * One axis info, for instance, the slicer, the columns or the rows.
 */
public interface IXmlaAxisInfo {

  /**
   * True when this axis declares no hierarchy.
   */
  boolean isEmpty();

  String getName();

  List<? extends IXmlaHierarchyInfo> getHierarchyInfo();
}
