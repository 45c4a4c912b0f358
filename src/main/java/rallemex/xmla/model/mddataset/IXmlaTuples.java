package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * Represents the list of tuples in one axe (slicer, rows, columns) of a cell-set.<br>
 * It is possible for the axis to be empty (i.e. count == 0).
 */
public interface IXmlaTuples {

  boolean isEmpty();

  /**
   * Zero is a legal count, in which case isEmpty() is true.
   */
  int size();

  List<? extends IXmlaTuple> getTuples();
}
