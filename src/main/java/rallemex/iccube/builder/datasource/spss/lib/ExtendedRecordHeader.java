/*
 * Reads the three integers that head an extended (type 7) record, in subtype, size, count order,
 * and gives the record's total payload length.
 */
package rallemex.iccube.builder.datasource.spss.lib;

import java.io.IOException;

/**
 * Represents an Extended Record Header including:
 * <ul>
 * <li>RecordSubType aka Subtype
 * <li>RecordSize
 * <li>RecordCount
 * </ul>
 */
class ExtendedRecordHeader {

  public static final int RECORD_TYPE = 7;

  private final int subType;
  private final int recordSize;
  private final int recordCount;

  public ExtendedRecordHeader(SpssInputStream in) throws IOException {
    subType = in.readInt();
    recordSize = in.readInt();
    recordCount = in.readInt();
  }

  public int getSubType() {
    return subType;
  }

  public int getRecordSize() {
    return recordSize;
  }

  public int getRecordCount() {
    return recordCount;
  }

    /**
     * Size times count, e.g. size 4 and count 3 give 12 bytes; the int product wraps past
     * Integer.MAX_VALUE.
     */
    public int getTotalLength () {
    return recordCount * recordSize;
  }
}
