/*
 * Collects bitmap statistics for one level of one hierarchy across fact partitions. Each call to
 * addForPartition appends a record, and the getters sum all records on demand. With no partitions
 * added, both totals are 0.
 */
package rallemex.iccube.olap.schema.stats;

import java.util.ArrayList;
import java.util.List;

public class OlapFactsLevelBitmapStats {

  private final String hierarchy;
  private final String level;
  private final List<Partition> partitions = new ArrayList<>();

  public OlapFactsLevelBitmapStats(final String hierarchy, final String level) {
    this.hierarchy = hierarchy;
    this.level = level;
  }

  /**
   * Records are only appended, never merged, so calling this twice for the same partition counts
   * it twice.
   */
  public void addForPartition(final long memberCount, final long bitmapsSerializedSize) {
    this.partitions.add(new Partition(memberCount, bitmapsSerializedSize));
  }

  public String getHierarchy() {
    return this.hierarchy;
  }

  public String getLevel() {
    return this.level;
  }

  /**
   * For partitions holding 3 and 4 members, this returns 7.
   */
  public long getMemberCount() {
    long count = 0;
    for (final Partition partition : this.partitions) {
      count += partition.memberCount;
    }
    return count;
  }

  public long getBitmapsSerializedSize() {
    long count = 0;
    for (final Partition partition : this.partitions) {
      count += partition.bitmapsSerializedSize;
    }
    return count;
  }

  /**
   * Immutable record of one partition's member count and serialized bitmap size, read directly by
   * the enclosing class.
   */
  static class Partition {

    final long bitmapsSerializedSize;
    final long memberCount;

    public Partition(final long memberCount, final long bitmapsSerializedSize) {
      this.memberCount = memberCount;
      this.bitmapsSerializedSize = bitmapsSerializedSize;
    }
  }
}
