/*
 * Hierarchy permission for one role that takes its answers from the schema member filter. The
 * default-member override is fetched once in the constructor, while level authorization is asked
 * of the filter on every call. Levels are never reported invisible.
 */
package rallemex.iccube.authorizationx.flat.permissions.hierarchy;

import rallemex.iccube.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaMemberFilter;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatHierarchyRegularPermissions implements IOlapHierarchyPermission {
  private final OlapHierarchy hierarchy;
  @Nullable
  private final OlapMember redefinedDefaultMember;
  private final OlapRoleFlatSchemaMemberFilter memberFilter;

  public OlapRoleFlatHierarchyRegularPermissions(OlapHierarchy hierarchy, OlapRoleFlatSchemaMemberFilter memberFilter) {
    this.hierarchy = hierarchy;
    // Captured once, so a default member set on the filter after this point is not reflected; null
    // means the hierarchy keeps no override.
    this.redefinedDefaultMember = memberFilter.getRedefinedDefaultMember(hierarchy);
    this.memberFilter = memberFilter;
  }

  @Override
  public OlapHierarchy getHierarchy() {
    return hierarchy;
  }

  @Nullable
  @Override
  public OlapMember getDefaultMember() {
    return redefinedDefaultMember;
  }

  @Override
  public boolean isLevelAuthorized(OlapLevel level) {
    return memberFilter.isAccepting(level);
  }

  @Override
  public boolean isLevelInvisible(OlapLevel level) {
    return false;
  }

  @Override
  public String toString() {
    return ONames.name4Log(hierarchy);
  }
}
