/*
 * Implements the MDX Siblings function. It reads its single argument and returns an empty set when
 * that argument is the MDX null. Otherwise it converts the argument to a member and returns that
 * member's siblings, filtered by the member filter taken from the call arguments.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapSiblingsFunction extends OlapMdxNavigationFunction {

    /** The NAME. */
    public static final String NAME = "Siblings";

    /** The ARGS. */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) { // NOSONAR
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // The switch has only a default branch, so every position keeps the type from the base
            // argument description.
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    /**
     * Instantiates a new olap siblings mdx function.
     */
    public OlapSiblingsFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        // A null argument gives an empty set rather than an error, so toMember below only sees
        // non-null values.
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        // else => we are sure that this is a member
        OlapMember member = args.toMember(context, 0);
        return member.getSiblings(args.getMemberFilter(context));
    }
}
