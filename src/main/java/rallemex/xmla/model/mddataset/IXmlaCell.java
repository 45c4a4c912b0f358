package rallemex.xmla.model.mddataset;

import org.jetbrains.annotations.Nullable;

/**
 * a XMLA MDDataset cell.
 */
public interface IXmlaCell {

  /**
   * ordinal == -1 is legal, for instance in a "real" drill-through.
   */
  int getOrdinal();

  /**
   * Number of property values held by this cell, addressed by index in getPropertyValue(int).
   */
  int getPropertyCount();

  IXmlaPropertyValue getPropertyValue(int xmlaPropertyIndex);

  /**
   * Returns null if the property is not present.
   */
  @Nullable("if property is not defined")
  IXmlaPropertyValue getPropertyValue(String propertyName);

  /**
   * When true, getError() describes the failure, for instance a cell under a division-by-zero
   * calculated member.
   */
  boolean isOnError();

  @Nullable
  IXmlaError getError();
}
