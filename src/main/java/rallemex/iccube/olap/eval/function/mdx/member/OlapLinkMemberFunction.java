/*
 * Implements MDX LinkMember: it maps a member onto the hierarchy given as the second argument. An
 * All member maps straight to the target hierarchy's All member. Any other member is resolved by
 * OlapMember.linkMember, using the name context and dimension permissions taken from the
 * evaluation context.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapLinkMemberFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "LinkMember";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapLinkMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        // Fetched before the MDX null test, so the second argument is required and checked even
        // when the member is MDX null. The returned entity itself is discarded, and the hierarchy
        // is converted again further down.
        args.getNonMissingArgEntity(context, 1, "hierarchy");
        if (memberEntity.isMdxNull()) {
            return asNull();
        }

        OlapMember member = args.toMember(context, 0);
        OlapHierarchy hierarchy = args.toHierarchy(context, 1, false);
        // All members skip linkMember entirely and resolve by hierarchy alone.
        if (member.isAll()) {
            OlapMember all = hierarchy.getAllMember();
            // A target hierarchy without an All member gives MDX null rather than a null
            // reference.
            return all == null ? asNull() : all;
        }

        OlapNameContext nameContext = args.getNameContext(context);
        // Dimension permissions are passed along so the lookup in the target hierarchy runs under
        // the context's access rights, and the result is returned unchanged.
        OlapNonScalarEntity linkMember = member.linkMember(
                nameContext,
                args.getDimensionsPermissions(context),
                hierarchy);
        return linkMember;
    }

}
