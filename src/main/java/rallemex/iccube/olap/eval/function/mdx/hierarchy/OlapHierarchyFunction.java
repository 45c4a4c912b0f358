/*
 * Implements the MDX Hierarchy function, which returns the hierarchy of the member or level given
 * as its single argument. A level is resolved directly; every other entity, a hierarchy included,
 * goes through toMember, which either yields a member or raises the error.
 */
package rallemex.iccube.olap.eval.function.mdx.hierarchy;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

public class OlapHierarchyFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Hierarchy";

    /**
     * One argument; the switch holds only a default branch, so the position keeps the inherited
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
    public OlapHierarchyFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The argument must be present; the text lists the kinds it accepts.
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member|level");
        // Levels are handled before the member conversion because they carry their hierarchy
        // directly.
        if (arg0 instanceof OlapLevel) {
            return ((OlapLevel) arg0).getHierarchy();
        }

        OlapMember member = args.toMember(context, 0); // is member or will throw err
        return member.getHierarchy();
    }
}
