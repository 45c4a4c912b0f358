/*
 * Declares an identifiable entity that also exposes its member key.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.util.OlapIdentifiable;

public interface OlapKeyIdentifiable
    extends OlapIdentifiable
{
  OlapMemberKey getKey();
}
