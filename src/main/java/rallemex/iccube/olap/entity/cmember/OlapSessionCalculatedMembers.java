/*
 * Presents one combined view of calculated members and user measures drawn from up to three
 * sources: an optional manager, the session manager's own members, and the session's per-cube
 * members for that manager's cube name. List queries gather into a new list in that order. They
 * skip the optional manager when it is null, and the per-cube part when there is no manager or no
 * cube name. Lookup uses a different order: session members first, then session per-cube members,
 * then the optional manager.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSessionCalculatedMembers implements IOlapCalculatedMembers {
  private final OlapSessionCalculatedMemberManager sessionCalcMemberManager;

  @Nullable
  private final OlapCalculatedMemberManager calcMemberManager;

  public OlapSessionCalculatedMembers(OlapSessionCalculatedMemberManager sessionCalcMemberManager,
                                      @Nullable OlapCalculatedMemberManager calcMemberManager) {
    this.sessionCalcMemberManager = sessionCalcMemberManager;
    this.calcMemberManager = calcMemberManager;
  }

  @Override
  public List<OlapUserMeasureMember> getUserMeasures(@Nullable OlapMemberFilter memberFilter) {
    List<OlapUserMeasureMember> measures;

    measures = new ArrayList<>();
    if (this.calcMemberManager != null)
      measures.addAll(this.calcMemberManager.getUserMeasures(memberFilter));
    measures.addAll(this.sessionCalcMemberManager.getUserMeasures(memberFilter));
    if (this.calcMemberManager != null) {
      String cubeName;

      cubeName = this.calcMemberManager.getCubeName();
      // A null cube name skips the session's per-cube measures, leaving the manager's and
      // session-wide ones.
      if (cubeName != null) {
        measures.addAll(this.sessionCalcMemberManager.getUserMeasures(cubeName, memberFilter));
      }
    }

    return measures;
  }

  @Override
  public List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    calcMembers = new ArrayList<>();
    if (this.calcMemberManager != null)
      calcMembers.addAll(this.calcMemberManager.getVisibleCalculatedMembers(tupleFilter));
    // Session-wide members go after the optional manager's and before the session's per-cube ones.
    calcMembers.addAll(this.sessionCalcMemberManager.getVisibleCalculatedMembers(tupleFilter));
    if (this.calcMemberManager != null) {
      String cubeName;

      cubeName = this.calcMemberManager.getCubeName();
      if (cubeName != null) {
        calcMembers.addAll(this.sessionCalcMemberManager.getVisibleCalculatedMembers(cubeName, tupleFilter));
      }
    }
    return calcMembers;
  }

  @Override
  public List<OlapMember> getInvisibleCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    calcMembers = new ArrayList<>();
    if (this.calcMemberManager != null)
      calcMembers.addAll(this.calcMemberManager.getInvisibleCalculatedMembers(tupleFilter));
    calcMembers.addAll(this.sessionCalcMemberManager.getInvisibleCalculatedMembers(tupleFilter));
    if (this.calcMemberManager != null) {
      String cubeName;

      cubeName = this.calcMemberManager.getCubeName();
      if (cubeName != null) {
        calcMembers.addAll(this.sessionCalcMemberManager.getInvisibleCalculatedMembers(cubeName, tupleFilter));
      }
    }
    return calcMembers;
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    OlapMember member;

    // Session-wide members are tried first, so a session member shadows one with the same id in
    // the optional manager. Lists instead put the optional manager's members first.
    member = this.sessionCalcMemberManager.lookupCalculatedMember(nameContext, id);
    if (member != null)
      return member;

    if (this.calcMemberManager != null) {
      String cubeName;

      cubeName = this.calcMemberManager.getCubeName();
      if (cubeName != null) {
        member = this.sessionCalcMemberManager.lookupCalculatedMember(cubeName, nameContext, id);
        if (member != null)
          return member;
      }
      // This is the last resort. When the optional manager is null, the method returns the null
      // left by the session lookups.
      member = this.calcMemberManager.lookupCalculatedMember(nameContext, id);
    }
    return member;
  }
}
