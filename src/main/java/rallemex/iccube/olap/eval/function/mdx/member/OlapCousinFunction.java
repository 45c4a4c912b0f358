/*
 * Implements Cousin: given a member and an ancestor member, it checks that both are non-null and
 * in one hierarchy. It then asks the member for its cousin under that ancestor, with the context's
 * member filter applied.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapCousinFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "Cousin";

    /**
     * Two arguments, both typed by the superclass default.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapCousinFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        // Each argument is read as an entity only to test for MDX null; either being null returns
        // asNull before any conversion to members.
        if (arg0.isMdxNull()) {
            return asNull();
        }
        OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "member");
        if (arg1.isMdxNull()) {
            return asNull();
        }
        // toMember runs only after both null checks have passed.
        OlapMember member = args.toMember(context, 0);
        OlapMember ancestor = args.toMember(context, 1);
        OlapHierarchy memberHierarchy = member.getHierarchy();
        OlapHierarchy ancestorHierarchy = ancestor.getHierarchy();
        if (!memberHierarchy.equals(ancestorHierarchy)) {
            // both members must belong to the same hierarchy
            OlapNameContext nameContext = args.getNameContext(context);
            // The error message names both hierarchies by unique name in the current name context.
            return (OlapNonScalarEntity) args.onFunctionError(context, OlapErrorCode.DIFFERENT_HIERARCHIES, memberHierarchy.getUniqueName(nameContext), ancestorHierarchy.getUniqueName(nameContext));
        }
        // Whatever cousin returns, null included, passes through asNullable.
        return asNullable(member.cousin(args.getMemberFilter(context), ancestor));
    }

}
