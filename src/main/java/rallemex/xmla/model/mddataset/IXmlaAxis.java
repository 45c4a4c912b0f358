package rallemex.xmla.model.mddataset;

/**
 * One XMLA MDDataset Axis. It can be either a classical one, for instance, the columns or the rows
 * or a slicer.
 */
public interface IXmlaAxis {

  String getName();

  boolean hasTuples();

  /**
   * Number of tuples on this axis; an axis can be empty, with zero tuples.
   */
  int getTupleCount();

  IXmlaTuples getTuples();

  /**
   * True for the slicer axis, as opposed to a column or row axis.
   */
  boolean isSlicer();
}
