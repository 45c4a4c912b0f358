/*
 * Describes one fact table: its partitioning and storage flags, an optional cell count, unresolved
 * rows, its partitions and its per-level bitmap statistics. Nearly every total is derived by
 * walking the partitions on each call, so nothing is cached and the results follow the partition
 * list as it is when called. The bitmap totals are built in fresh accumulator objects that each
 * partition's values are added into. getRamSize combines three of these totals.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsBitmapCount;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsSizeOf;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapFactsStats {

  private final String name;
  private final boolean tablePartitioned;
  private final boolean levelPartitioned;
  private final boolean indexInFiles;
  private final boolean factsInFiles;
  /**
   * Nullable, so callers must handle a missing cell count.
   */
  @Nullable private final Double cellCount;
  private final long unresolvedRowCount;
  private final long unresolvedRowRamSize;
  private final List<OlapFactsPartitionStats> partitions;
  private final OlapFactsLevelsBitmapsStats statsPerLevel;

  public OlapFactsStats(
      final String name,
      final boolean tablePartitioned,
      final boolean levelPartitioned,
      final boolean indexInFiles,
      final boolean factsInFiles,
      @Nullable final Double cellCount,
      final long unresolvedRowCount,
      final long unresolvedRowRamSize,
      final List<OlapFactsPartitionStats> partitions,
      final OlapFactsLevelsBitmapsStats statsPerLevel) {
    this.name = name;
    this.tablePartitioned = tablePartitioned;
    this.levelPartitioned = levelPartitioned;
    this.indexInFiles = indexInFiles;
    this.factsInFiles = factsInFiles;
    this.cellCount = cellCount;
    this.unresolvedRowCount = unresolvedRowCount;
    this.unresolvedRowRamSize = unresolvedRowRamSize;
    this.partitions = partitions;
    this.statsPerLevel = statsPerLevel;
  }

  public String getName() {
    return this.name;
  }

  /**
   * True if either kind of partitioning is set.
   */
  public boolean isPartitioned() {
    return isTablePartitioned() || isLevelPartitioned();
  }

  public boolean isTablePartitioned() {
    return this.tablePartitioned;
  }

  public boolean isLevelPartitioned() {
    return this.levelPartitioned;
  }

  public boolean isIndexInFiles() {
    return this.indexInFiles;
  }

  public boolean isFactsInFiles() {
    return this.factsInFiles;
  }

  @Nullable
  public Double getCellCount() {
    return this.cellCount;
  }

  public long getUnresolvedRowCount() {
    return this.unresolvedRowCount;
  }

  public long getUnresolvedRowRamSize() {
    return this.unresolvedRowRamSize;
  }

  public List<OlapFactsPartitionStats> getPartitions() {
    return this.partitions;
  }

  public long getPartitionCount() {
    return this.partitions.size();
  }

  /**
   * Returns true as soon as any one partition was restored from a converted backup; with no
   * partitions it returns false.
   */
  public boolean isRestoredFromConvertedBackup() {
    for (final OlapFactsPartitionStats partition : this.partitions) {
      if (partition.isRestoredFromConvertedBackup()) {
        return true;
      }
    }
    return false;
  }

  public long getRowCount() {
    long count = 0;
    for (final OlapFactsPartitionStats partition : this.partitions) {
      count += partition.getRowCount();
    }
    return count;
  }

  public long getMetaTemporarySize() {
    long count = 0;
    for (final OlapFactsPartitionStats partition : this.partitions) {
      count += partition.getMetaTemporarySize();
    }
    return count;
  }

  /**
   * A new accumulator is created on every call and each partition's count is added into it, so the
   * stored partition values are never changed.
   */
  public N_FactPageBitmapGutsBitmapCount getBitmapCount() {
    final N_FactPageBitmapGutsBitmapCount count = new N_FactPageBitmapGutsBitmapCount();
    for (final OlapFactsPartitionStats partition : this.partitions) {
      count.add(partition.getBitmapCount());
    }
    return count;
  }

  /**
   * This follows the same pattern as getBitmapCount: a fresh N_FactPageBitmapGutsSizeOf receives
   * each partition's bitmap RAM size.
   */
  public N_FactPageBitmapGutsSizeOf getBitmapsRamSize() {
    final N_FactPageBitmapGutsSizeOf size = new N_FactPageBitmapGutsSizeOf();
    for (final OlapFactsPartitionStats partition : this.partitions) {
      size.add(partition.getBitmapsRamSize());
    }
    return size;
  }

  public long getColumnsRamSize() {
    long size = 0;
    for (final OlapFactsPartitionStats partition : this.partitions) {
      size += partition.getColumnsRamSize();
    }

    return size;
  }

  public long getColumnsFilesSize() {
    long size = 0;
    for (final OlapFactsPartitionStats partition : this.partitions) {
      size += partition.getColumnsFilesSize();
    }

    return size;
  }

  public OlapFactsLevelsBitmapsStats getStatsPerLevel() {
    return this.statsPerLevel;
  }

  /**
   * The total is made of bitmap RAM, column RAM and unresolved row RAM; for example 1000 + 500 +
   * 20 = 1520. File sizes and the temporary metadata size are not included. Each call rebuilds the
   * bitmap sum and walks the measures again.
   */
  public long getRamSize() {
    return getBitmapsRamSize().total + getColumnsRamSize() + getUnresolvedRowRamSize();
  }
}
