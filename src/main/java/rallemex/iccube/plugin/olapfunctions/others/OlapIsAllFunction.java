/*
 * Evaluates IsAll, returning true when the single argument resolves to a member whose isAll()
 * holds, and false otherwise.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapIsAllFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsAll";
    /**
     * Built with a single count of 1; every position uses the base argument type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapIsAllFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        boolean res = false;
        // When no member comes back for the argument, the result stays false rather than raising
        // an error.
        final OlapMember member = args.toMemberIfApplicable(context, 0);
        if (member != null) {
            res = member.isAll();
        }

        return asBoolean(res);
    }
}
