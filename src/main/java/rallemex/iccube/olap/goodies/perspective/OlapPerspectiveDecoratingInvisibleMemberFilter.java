/*
 * Member filter that accepts exactly the members the wrapped perspective filter hides but the
 * permissions filter still allows, the inverse of the perspective's visibility within the role's
 * rights. Its name is the permissions filter's name with an "invisible-decorating-" prefix.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

public class OlapPerspectiveDecoratingInvisibleMemberFilter extends OlapPerspectiveMemberFilter {

  private final OlapMemberFilter permissionsFilter;

  public OlapPerspectiveDecoratingInvisibleMemberFilter(
    OlapPerspectiveMemberFilter filter,
    OlapMemberFilter permissionsFilter) {
    super(filter, "invisible-decorating-" + permissionsFilter.getName());
    this.permissionsFilter = permissionsFilter;
  }

  @Override
  public boolean isNotFiltering(OlapHierarchy hierarchy) {
    // The inverted acceptance always restricts members, so this filter is never a no-op.
    return false;
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    // For example, a member visible in the perspective is rejected; a hidden member the role may
    // see is accepted; a hidden member the role may not see is rejected.
    return !super.isAccepting(member) && permissionsFilter.isAccepting(member);
  }

  @Override
  public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
    // The perspective's own default is kept only if the permissions filter accepts it; otherwise
    // the permissions filter picks the default for the hierarchy.
    OlapMember defaultMember = getPerspectiveDefaultMember(hierarchy);
    if (defaultMember != null && permissionsFilter.isAccepting(defaultMember)) {
      return defaultMember;
    }
    return permissionsFilter.getRedefinedDefaultMember(hierarchy);
  }
}
