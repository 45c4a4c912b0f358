/*
 * Member filter for the measures hierarchy. It accepts a fixed set of measures given at
 * construction plus every calculated member, and it accepts all levels. Level denials are ignored,
 * and both member-authorization calls throw, because measures can only be granted through the set
 * passed to the constructor.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;

import java.util.HashSet;
import java.util.Set;

public class OlapRoleFlatMeasuresHierarchyMemberFilter extends OlapRoleFlatHierarchyMemberFilter {
  private final Set<OlapMember> authorizedMeasures;

  public OlapRoleFlatMeasuresHierarchyMemberFilter(OlapHierarchy hierarchy, Set<OlapMeasureMember> measures) {
    super(hierarchy);

    // Copied into a new set, so later changes to the caller's set do not affect the filter.
    this.authorizedMeasures = new HashSet<>(measures);
  }

  @Override
  public void addDeniedLevel(OlapRoleDefinitionErrorManager errorManager, OlapLevel level) {
    // flat auth ignored
  }

  @Override
  public void authorizeMember(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapMember member) {
    throw new RuntimeException("internal error: inconsistent flat authorization measure filter usage");
  }

  @Override
  public void authorizeMembers(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapTupleSet<OlapMember> members) {
    throw new RuntimeException("internal error: inconsistent flat authorization measure filter usage");
  }

  @Override
  public void onBuildDone(OlapRoleDefinitionErrorManager errorManager) {
    super.onBuildDone(errorManager);
  }

  @Override
  public boolean isAccepting(OlapLevel level) {
    return true;
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    // Calculated measures pass whether or not they are listed, so only stored measures are
    // restricted.
    if (member.isCalculated()) {
      return true;
    }

    return authorizedMeasures.contains(member);
  }

  @Override
  public Boolean isNotFiltering() {
    // Reports that it filters even when every measure is authorized, because membership is still
    // checked measure by measure.
    return false;
  }
}
