/*
 * Implements MDX FirstSibling: it resolves the single member argument and returns its first
 * sibling under the context's member filter. An MDX null argument short-circuits to MDX null.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapFirstSiblingFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "FirstSibling";

    /**
     * Takes a single argument, and every position falls through to the base class default type.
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

    public OlapFirstSiblingFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        // The check is done on the unconverted entity, so no OlapMember conversion is attempted
        // for MDX null.
        if (memberEntity.isMdxNull()) {
            return asNull();
        }

        OlapMember member = args.toMember(context, 0);
        // The context's member filter decides which siblings count when finding the first one, and
        // the result is returned directly.
        return member.getFirstSibling(args.getMemberFilter(context));
    }

}
