/*
 * Immutable value describing one fact partition to restore: its owning cube, measure group and
 * measure-group "F" name, plus its backup id, statistics name, key column type and key value.
 * equals and hashCode cover all seven fields, so two instances are interchangeable in sets and
 * maps only when every field matches.
 */
package rallemex.iccube.cluster.master.backup.restore;

import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.Objects;

public class M_RestorePartition {
  private final String cubeName;
  private final String measureGroupName;
  private final String measureGroupNameF;
  //------------------------
  private final int backupId;
  private final String nameForStats;
  private final OlapBuilderInputType keyColumnType;
  private final String keyValue;

  public M_RestorePartition(
      String cubeName,
      String measureGroupName,
      String measureGroupNameF,
      int backupId,
      String nameForStats,
      OlapBuilderInputType keyColumnType,
      String keyValue) {
    this.cubeName = cubeName;
    this.measureGroupName = measureGroupName;
    this.measureGroupNameF = measureGroupNameF;
    this.backupId = backupId;
    this.nameForStats = nameForStats;
    this.keyColumnType = keyColumnType;
    this.keyValue = keyValue;
  }

  public String getCubeName() {
    return cubeName;
  }

  public String getMeasureGroupName() {
    return measureGroupName;
  }

  public String getMeasureGroupNameF() {
    return measureGroupNameF;
  }

  /**
   * Exposes the backup id under the name getID.
   */
  public int getID() {
    return backupId;
  }

  public String getNameForStats() {
    return nameForStats;
  }

  public OlapBuilderInputType getKeyColumnType() {
    return keyColumnType;
  }

  public String getKeyValue() {
    return keyValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass means an instance of a subclass never equals a base instance.
    if (o == null || getClass() != o.getClass()) return false;
    M_RestorePartition that = (M_RestorePartition) o;
    // keyColumnType is compared with == rather than equals, so it must be the same instance on
    // both sides.
    return backupId == that.backupId && Objects.equals(cubeName, that.cubeName) && Objects.equals(measureGroupName, that.measureGroupName) && Objects.equals(measureGroupNameF, that.measureGroupNameF) && Objects.equals(nameForStats, that.nameForStats) && keyColumnType == that.keyColumnType && Objects.equals(keyValue, that.keyValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(cubeName, measureGroupName, measureGroupNameF, backupId, nameForStats, keyColumnType, keyValue);
  }
}
