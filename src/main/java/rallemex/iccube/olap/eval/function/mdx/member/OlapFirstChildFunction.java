/*
 * Implements MDX FirstChild: it evaluates one member argument and returns that member's first
 * child as seen through the context's member filter. An argument that evaluates to MDX null gives
 * MDX null without any navigation.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapFirstChildFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "FirstChild";

    /**
     * Takes one argument. The switch has only a default branch, so position 0 keeps whatever type
     * the base OlapFunctionArgs assigns.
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

    public OlapFirstChildFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        // The MDX null test runs on the raw entity, so toMember is never asked to convert an MDX
        // null.
        if (memberEntity.isMdxNull()) {
            return asNull();
        }

        OlapMember member = args.toMember(context, 0);
        // Navigation honours the context's member filter, and the possibly null child is passed
        // through asNullable.
        return asNullable(member.getFirstChild(args.getMemberFilter(context)));
    }

}
