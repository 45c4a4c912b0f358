/*
 * Returns the context members of a hierarchy. It takes either a hierarchy directly or a dimension
 * reduced to one hierarchy through toOnlyHierarchy, and any other argument goes to the
 * type-mismatch error handler. The lookup itself sits in getNullableCurrentMember, which
 * subclasses can override.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;

public class OlapContextMembersFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "ContextMembers";
    /**
     * Exactly one argument.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapContextMembersFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension");
        if (arg0 instanceof OlapHierarchy) {
            final OlapHierarchy hierarchy = (OlapHierarchy) arg0;
            return asNullable(getNullableCurrentMember(context, args, hierarchy));
        } else if (arg0 instanceof OlapDimension) {
            OlapHierarchy hierarchy1 = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
            return asNullable(getNullableCurrentMember(context, args, hierarchy1));
        } else {
            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "hierarchy|dimension|namedSet", arg0.getFriendlyTypeName());
        }
    }

    /**
     * Returns whatever args.getContextMembers yields for the hierarchy; the caller wraps the
     * result with asNullable.
     */
    protected OlapNonScalarEntity getNullableCurrentMember(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy) {
        return args.getContextMembers(context, hierarchy);
    }

}
