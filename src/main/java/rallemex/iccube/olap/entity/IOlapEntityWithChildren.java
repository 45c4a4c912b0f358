/*
 * Declares an entity that exposes child members by index and a nullable parent, plus the position
 * of a child, with an optional member filter applied.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

public interface IOlapEntityWithChildren
{
  @Nullable
  IOlapEntityWithChildren getEntityWithChildrenParent();

  int getChildrenCount();

  OlapMember getChild( int index );

  int getChildPosition( @Nullable OlapMemberFilter memberFilter, OlapMember childMember );
}
