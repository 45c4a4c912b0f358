package rallemex.iccube.olap.schema.stats;

import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsBitmapCount;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsSizeOf;

import java.util.List;

/**
 * Holds the statistics of one fact partition: its name, whether it was restored from a converted
 * backup, row count, bitmap count and RAM figures, a temporary metadata size and one
 * OlapMeasureStats per measure column. Column RAM and file sizes are summed from the measures on
 * each call. OlapFactsStats adds these values up across partitions.
 */
public class OlapFactsPartitionStats {

  private final String name;
  private final boolean restoredFromConvertedBackup;
  private final long rowCount;
  /**
   * OlapFactsStats passes this to N_FactPageBitmapGutsBitmapCount.add when it builds the
   * facts-wide bitmap count.
   */
  private final N_FactPageBitmapGutsBitmapCount bitmapCount;
  /**
   * OlapFactsStats reads the total field of the summed value as the bitmap part of its RAM size.
   */
  private final N_FactPageBitmapGutsSizeOf bitmapsRamSize;
  private final List<OlapMeasureStats> measures;
  private final long metaTemporarySize;

  public OlapFactsPartitionStats(
      final String name,
      final boolean restoredFromConvertedBackup,
      final long rowCount,
      final N_FactPageBitmapGutsBitmapCount bitmapCount,
      final N_FactPageBitmapGutsSizeOf bitmapsRamSize,
      final List<OlapMeasureStats> measures,
      final long metaTemporarySize) {
    this.name = name;
    this.restoredFromConvertedBackup = restoredFromConvertedBackup;
    this.rowCount = rowCount;
    this.bitmapCount = bitmapCount;
    this.bitmapsRamSize = bitmapsRamSize;
    this.metaTemporarySize = metaTemporarySize;
    this.measures = measures;
  }

  public String getName() {
    return this.name;
  }

  public boolean isRestoredFromConvertedBackup() {
    return this.restoredFromConvertedBackup;
  }

  public long getRowCount() {
    return this.rowCount;
  }

  public N_FactPageBitmapGutsBitmapCount getBitmapCount() {
    return this.bitmapCount;
  }

  public N_FactPageBitmapGutsSizeOf getBitmapsRamSize() {
    return this.bitmapsRamSize;
  }

  public long getMetaTemporarySize() {
    return this.metaTemporarySize;
  }

  public List<OlapMeasureStats> getMeasures() {
    return this.measures;
  }

  /**
   * For measures of 100 and 250 bytes in RAM, this returns 350; with no measures it returns 0.
   */
  public long getColumnsRamSize() {
    long size = 0;
    for (final OlapMeasureStats measure : this.measures) {
      size += measure.getRamSize();
    }

    return size;
  }

  public long getColumnsFilesSize() {
    long size = 0;
    for (final OlapMeasureStats measure : this.measures) {
      size += measure.getFilesSize();
    }

    return size;
  }
}
