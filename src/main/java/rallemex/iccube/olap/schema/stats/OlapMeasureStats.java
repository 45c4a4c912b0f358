/*
 * Holds a measure column's name, aggregation, data and column types as strings, its RAM and file
 * sizes, and whether it contains nulls. OlapFactsPartitionStats sums the RAM and file sizes over
 * its measures.
 */
package rallemex.iccube.olap.schema.stats;

public class OlapMeasureStats {

  public static String reverseIndex = "reverse-index";

  private final String name;
  private final String aggregationType;
  private final String dataType;
  private final String columnType;
  /**
   * Added into the partition's column RAM size, and from there into the fact table's RAM size.
   */
  private final long ramSize;
  /**
   * Added into the partition's column files size, which is not part of any RAM total.
   */
  private final long filesSize;
  private final boolean hasNulls;

  public OlapMeasureStats(
      final String name,
      final String aggregationType,
      final String dataType,
      final String columnType,
      final long ramSize,
      final long filesSize,
      final boolean hasNulls) {
    this.name = name;
    this.aggregationType = aggregationType;
    this.dataType = dataType;
    this.columnType = columnType;
    this.ramSize = ramSize;
    this.filesSize = filesSize;
    this.hasNulls = hasNulls;
  }

  public String getName() {
    return this.name;
  }

  public String getAggregationType() {
    return this.aggregationType;
  }

  public String getDataType() {
    return this.dataType;
  }

  public String getColumnType() {
    return this.columnType;
  }

  public long getRamSize() {
    return this.ramSize;
  }

  public long getFilesSize() {
    return this.filesSize;
  }

  public boolean hasNulls() {
    return this.hasNulls;
  }
}
