/*
 * Implements the MDX IsSibling function: it returns whether the members in arguments 0 and 1 are
 * siblings, as decided by OlapMember.isSibling, and gives false if either argument is the MDX
 * null.
 */
package rallemex.iccube.olap.eval.function.mdx.logical;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapIsSiblingFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsSibling";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };


    public OlapIsSiblingFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "member");

        // A null on either side gives false before any member conversion. For example,
        // IsSibling(m, NULL) is false.
        if (arg0.isMdxNull() || arg1.isMdxNull())
            return asFalse();

        // Both arguments are known to be non-null here, so toMember only has to convert each of
        // them to a member.
        OlapMember member1 = args.toMember(context, 0);
        OlapMember member2 = args.toMember(context, 1);

        // The answer is taken from the first member's isSibling call, with the second member as
        // its argument.
        return asBoolean(member1.isSibling(
                member2
        ));
    }

}
