/*
 * Holds a level's member list and estimates its memory as the object's shallow size plus the
 * list's own size plus each member's sizeOf.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;

public class OlapBaseLevelMemoryMembers {
  private static long SHALLOW_SIZE_OF = -1;

  public final ArrayList<OlapMember> members = new ArrayList<>();

  public long sizeOf() {
    // The shallow size of this class is computed once and cached in a static field, where -1 means
    // not yet computed.
    long size = SHALLOW_SIZE_OF == -1 ? SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this): SHALLOW_SIZE_OF;
    size += CdRamUsageEstimator.shallowSizeOfEx(members);
    for (OlapMember member : members) {
      size += member.sizeOf();
    }
    return size;
  }
}
