/*
 * Implements MDX LastChild: it evaluates one member argument and returns that member's last child
 * under the context's member filter. An argument that evaluates to MDX null gives MDX null without
 * navigating.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapLastChildFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "LastChild";

    /**
     * Takes one argument, whose type comes from the base OlapFunctionArgs default because the
     * switch has only a default branch.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapLastChildFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        // The raw entity is tested before conversion, so toMember only ever sees a real member.
        if (memberEntity.isMdxNull()) {
            return asNull();
        }

        OlapMember member = args.toMember(context, 0);
        // The member filter restricts which children count, and the possibly null result is passed
        // through asNullable.
        return asNullable(member.getLastChild(args.getMemberFilter(context)));
    }

}
