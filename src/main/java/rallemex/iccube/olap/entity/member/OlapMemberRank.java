/*
 * Represents a member's rank as a path of positions, such as 2.0.5, ordered position by position,
 * with a rank sorting before any longer rank it prefixes. Child ranks are made by copying the
 * parent's positions and appending one more.
 */
package rallemex.iccube.olap.entity.member;

import it.unimi.dsi.fastutil.ints.IntArrayList;

public class OlapMemberRank implements Comparable<OlapMemberRank> {

  private final IntArrayList positions;

  /**
   * The varargs array is copied into a new list.
   */
  public OlapMemberRank(int ... positions) {
    this.positions = new IntArrayList(positions);
  }

  /**
   * Stores the given list itself, so later changes by the caller also change this rank.
   */
  public OlapMemberRank(IntArrayList positions) {
    this.positions = positions;
  }

  public OlapMemberRank(OlapMemberRank rank, int position) {
    // Cloning keeps the parent's positions unchanged when the child's position is appended.
    this.positions = rank.positions.clone();
    this.positions.add(position);
  }

  @Override
  public int compareTo(OlapMemberRank other) {
    int thisSize = this.positions.size();
    int otherSize = other.positions.size();

    // Positions missing from the shorter rank count as -1. Example: 1.2 against 1 compares 2 with
    // -1 at index 1, returns 1, and so 1 sorts before 1.2.
    for (int idx = 0; idx < thisSize; idx++) {
      int thisPosition = idx < thisSize ? positions.getInt(idx) : -1;
      int otherPosition = idx < otherSize ? other.positions.getInt(idx) : -1;

      int positionCmp = thisPosition < otherPosition ? -1 : (thisPosition == otherPosition ? 0 : 1);
      if (positionCmp != 0) {
        return positionCmp;
      }
    }

    // Reached when every compared position is equal. Example: [1] against [1,3] ends the loop
    // after one step, and size 1 < 2 gives -1.
    return thisSize < otherSize ? -1 : (thisSize == otherSize ? 0 : 1);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    OlapMemberRank that = (OlapMemberRank) o;
    // Equality follows compareTo, so two ranks are equal only when their sizes and all positions
    // match.
    return compareTo(that) == 0;
  }

  @Override
  public int hashCode() {
    return positions.hashCode();
  }

  @Override
  public String toString() {
    // Positions are joined by dots, so [1,0,3] prints as "1.0.3" and an empty rank prints as an
    // empty string.
    StringBuilder sb = new StringBuilder();
    for (int idx = 0; idx < positions.size(); idx++) {
      if (idx > 0) {
        sb.append(".");
      }
      sb.append(positions.getInt(idx));
    }
    return sb.toString();
  }
}
