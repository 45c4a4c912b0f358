/*
 * Holds the member count and the RAM size components of one hierarchy level. Most components are
 * fixed by the constructor. The four name and key sizes are set afterwards through
 * setNameAnKeySize and are 0 until then. getRamSize adds nine components, and bitmap RAM is
 * reported separately through getExistsRamSize.
 */
package rallemex.iccube.olap.schema.stats;

public class OlapLevelStats {

  private final String name;
  private final long memberCount;
  private final long memberRamSize;
  private final long parentRamSize;
  private final long bitmapRamSize;
  /**
   * These four fields are not final because setNameAnKeySize assigns them after construction.
   */
  private long nameRamSize;
  private long nameSortedRamSize;
  private long keyRamSize;
  private long keySortedRamSize;
  private final long propertyRamSize;
  private final long noBaseRamSize;
  private final long mightNotBeHollowRamSize;
  private final boolean isHollow;

  public OlapLevelStats(
      final String name,
      final long memberCount,
      final long memberRamSize,
      final long parentRamSize,
      final long bitmapRamSize,
      final long propertyRamSize,
      final long noBaseRamSize,
      final long mightNotBeHollowRamSize,
      final boolean isHollow) {
    this.name = name;
    this.memberCount = memberCount;
    this.memberRamSize = memberRamSize;
    this.parentRamSize = parentRamSize;
    this.bitmapRamSize = bitmapRamSize;
    this.propertyRamSize = propertyRamSize;
    this.noBaseRamSize = noBaseRamSize;
    this.mightNotBeHollowRamSize = mightNotBeHollowRamSize;
    this.isHollow = isHollow;
  }

  /**
   * Returns this, so it can be chained onto the constructor. Calling it again overwrites the four
   * sizes rather than adding to them.
   */
  public OlapLevelStats setNameAnKeySize(
      final long nameRamSize,
      final long nameRamSortedSize,
      final long keyRamSize,
      final long keySortedRamSize) {
    this.nameRamSize = nameRamSize;
    this.nameSortedRamSize = nameRamSortedSize;
    this.keyRamSize = keyRamSize;
    this.keySortedRamSize = keySortedRamSize;
    return this;
  }

  public String getName() {
    return this.name;
  }

  public long getMemberCount() {
    return this.memberCount;
  }

  public long getMemberRamSize() {
    return this.memberRamSize;
  }

  public long getParentRamSize() {
    return this.parentRamSize;
  }

  public long getNameRamSize() {
    return this.nameRamSize;
  }

  public long getNameSortedRamSize() {
    return this.nameSortedRamSize;
  }

  public long getKeyRamSize() {
    return this.keyRamSize;
  }

  public long getKeySortedRamSize() {
    return this.keySortedRamSize;
  }

  public long getPropertyRamSize() {
    return this.propertyRamSize;
  }

  public long getNoBaseRamSize() {
    return this.noBaseRamSize;
  }

  public long getMightNotBeHollowRamSize() {
    return this.mightNotBeHollowRamSize;
  }

  /**
   * bitmapRamSize is excluded here. For example, member 100, parent 20, property 30, no-base 0,
   * might-not-be-hollow 0 and name, sorted name, key and sorted key 10 each give 190.
   */
  public long getRamSize() {
    return this.memberRamSize
        + this.parentRamSize
        + this.propertyRamSize
        + this.noBaseRamSize
        + this.mightNotBeHollowRamSize
        + this.nameRamSize
        + this.nameSortedRamSize
        + this.keyRamSize
        + this.keySortedRamSize;
  }

  /**
   * Returns only the bitmap RAM size that getRamSize leaves out.
   */
  public long getExistsRamSize() {
    return this.bitmapRamSize;
  }

  public boolean isHollow() {
    return this.isHollow;
  }
}
