/*
 * Implements the MDX Dimension function, which maps its single argument to a hierarchy: a
 * hierarchy is returned as it is, a level gives its hierarchy, and anything else is converted to a
 * member whose hierarchy is returned.
 */
package rallemex.iccube.olap.eval.function.mdx.hierarchy;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

public class OlapDimensionFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Dimension";

    /**
     * One argument; the switch has only a default branch, so the position keeps the inherited
     * type.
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

    public OlapDimensionFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Fetches argument 0, which must not be missing; the text lists the accepted kinds.
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member|level|hierarchy");

        // Hierarchy and level are tested before the member conversion, so only other kinds of
        // entity reach toMember.
        if (arg0 instanceof OlapHierarchy) {
            return (OlapHierarchy) arg0;
        }

        if (arg0 instanceof OlapLevel) {
            return ((OlapLevel) arg0).getHierarchy();
        }

        // is member or will throw err
        OlapMember member = args.toMember(context, 0);
        // For a member argument the result is the hierarchy the member belongs to.
        return member.getHierarchy();
    }
}
