/*
 * Rejects every calculated member, so acceptCalcMember always returns false.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;

public class GFCalcTupleCachesNone extends GFCalcTupleCaches {

    public GFCalcTupleCachesNone(int limit) {
        super(limit);
    }

    @Override
    public boolean acceptCalcMember(OlapCalculatedMember calcMember) {
        return false;
    }

}
