/*
 * Returns the default member of a hierarchy, accepting the hierarchy itself or a dimension reduced
 * to its single hierarchy by toOnlyHierarchy. Any other argument is routed to the type-mismatch
 * handler. Both branches ask the hierarchy for its nullable default member under the context's
 * member filter, and the result, which may be null, goes through asNullable.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapDefaultMemberFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "DefaultMember";
    /**
     * One argument, with the default type.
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

    public OlapDefaultMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension");

        if (arg0 instanceof OlapHierarchy) {
            final OlapHierarchy hierarchy = (OlapHierarchy) arg0;
            // Same lookup as the dimension branch; the context's member filter is passed so the
            // default member is chosen with it.
            return asNullable(hierarchy.getNullableDefaultMember(args.getMemberFilter(context)));
        } else if (arg0 instanceof OlapDimension) {
            OlapHierarchy hierarchy1 = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
            return asNullable(hierarchy1.getNullableDefaultMember(args.getMemberFilter(context)));
        } else {
            //WRONG ARG TYPE
            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "hierarchy|dimension", arg0.getFriendlyTypeName());
        }
    }
}
