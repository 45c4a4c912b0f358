/*
 * Member filter that intersects the perspective's visibility with a permissions filter: a member
 * passes only if both accept it. Its name is the permissions filter's name with a "decorating-"
 * prefix.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import static java.lang.Boolean.TRUE;

public class OlapPerspectiveDecoratingMemberFilter extends OlapPerspectiveMemberFilter {

  private final OlapMemberFilter permissionsFilter;

  public OlapPerspectiveDecoratingMemberFilter(OlapPerspectiveMemberFilter filter, OlapMemberFilter permissionsFilter) {
    super(filter, "decorating-" + permissionsFilter.getName());
    this.permissionsFilter = permissionsFilter;
  }

  @Override
  public boolean isNotFiltering(OlapHierarchy hierarchy) {
    // Reports no filtering only when both sides report none for the hierarchy; if either restricts
    // members, the combination does too.
    return super.isNotFiltering(hierarchy) == TRUE && permissionsFilter.isNotFiltering(hierarchy) == TRUE;
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    // For example, a member shown by the perspective but denied by the role is rejected, as is one
    // the role allows but the perspective hides.
    return super.isAccepting(member) && permissionsFilter.isAccepting(member);
  }

  @Override
  public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
    // The perspective's default member wins only when the role may see it; otherwise the
    // permissions filter chooses the hierarchy's default.
    OlapMember defaultMember = getPerspectiveDefaultMember(hierarchy);
    if (defaultMember != null && permissionsFilter.isAccepting(defaultMember)) {
      return defaultMember;
    }
    return permissionsFilter.getRedefinedDefaultMember(hierarchy);
  }
}
