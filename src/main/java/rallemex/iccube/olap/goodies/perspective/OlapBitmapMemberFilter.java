/*
 * Keeps a bitmap indexed by each member's unique hierarchy member index, where a set bit hides the
 * member. Every member is accepted until addInvisibleMember sets its bit, and addVisibleMember
 * clears that bit again.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

class OlapBitmapMemberFilter {

  private OlapBitSet bitmap = new OlapBitSet();

  protected void addInvisibleMember(OlapMember member) {
    bitmap.set(member.getUniqueHierarchyMemberIndex());
  }

  protected void addVisibleMember(OlapMember member) {
    bitmap.clear(member.getUniqueHierarchyMemberIndex());
  }

  public boolean isAccepting(OlapMember member) {
    return !bitmap.get(member.getUniqueHierarchyMemberIndex());
  }

  public boolean isEmpty() {
    return bitmap.cardinality() == 0;
  }
}
