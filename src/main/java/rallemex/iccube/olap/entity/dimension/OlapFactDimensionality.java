/*
 * A dimension set whose member check asks the member, through isIn4Facts, instead of testing the
 * member's dimension bit.
 */
package rallemex.iccube.olap.entity.dimension;

import rallemex.iccube.olap.entity.member.OlapMember;

public final class OlapFactDimensionality extends OlapDimensionality {

  @Override
  public boolean isIn(OlapMember member) {
    return member.isIn4Facts(this);
  }
}
