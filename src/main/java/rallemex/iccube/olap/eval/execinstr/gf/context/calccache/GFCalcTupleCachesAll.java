/*
 * Caches every calculated member except those whose isCached flag is explicitly false; a null flag
 * counts as cacheable.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;

public class GFCalcTupleCachesAll extends GFCalcTupleCaches {

    public GFCalcTupleCachesAll(int limit) {
        super(limit);
    }

    @Override
    public boolean acceptCalcMember(OlapCalculatedMember calcMember) {
        Boolean calcMemberCached = calcMember.isCached();
        if (calcMemberCached != null && !calcMemberCached) {
            return false;
        }
        return true;
    }

}
