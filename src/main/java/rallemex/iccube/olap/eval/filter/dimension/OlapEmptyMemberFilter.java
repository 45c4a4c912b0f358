/*
 * Member filter that rejects every member and every level and never redefines a default member.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

public class OlapEmptyMemberFilter extends OlapAbstractMemberFilter
{
    @Override
    public String getName() {
        return "empty";
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        return false;
    }

    @Override
    public boolean isAccepting(OlapLevel level) {
        return false;
    }

    @Override
    public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
        return null;
    }
}
