/*
 * Declares per-hierarchy checks: the default member to use and whether each level is authorized or
 * invisible.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

public interface IOlapHierarchyPermission extends IOlapPermission {

  public OlapHierarchy getHierarchy();

  public OlapMember getDefaultMember();

  public boolean isLevelAuthorized(OlapLevel level);

  public boolean isLevelInvisible(OlapLevel level);
}
