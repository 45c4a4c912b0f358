/*
 * Declares a filter on one hierarchy that accepts or rejects members and supplies a redefined
 * default member.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

/**
 * Logical hierarchy filter
 */
public interface IOlapHierarchyFilter
{
  OlapHierarchy getHierarchy();

  OlapMember getRedefinedDefaultMember();

  boolean isAccepting( OlapMember member );
}
