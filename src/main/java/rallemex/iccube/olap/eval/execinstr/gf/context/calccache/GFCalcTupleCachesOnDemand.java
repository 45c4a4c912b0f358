/*
 * Opt-in mode: it accepts only calculated members whose isCached flag is explicitly true and
 * rejects a null or false flag.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;

public class GFCalcTupleCachesOnDemand extends GFCalcTupleCaches {

    public GFCalcTupleCachesOnDemand(int limit) {
        super(limit);
    }

    @Override
    public boolean acceptCalcMember(OlapCalculatedMember calcMember) {
        Boolean calcMemberCached = calcMember.isCached();
        if (calcMemberCached != null && calcMemberCached) {
            return true;
        }
        return false;
    }

}
