/*
 * Implements the MDX IsLeaf function: it returns whether the member in argument 0 is a leaf. The
 * answer comes from OlapMember.isMdxLeaf, judged through the schema-permission member filter, and
 * a null member gives false.
 */
package rallemex.iccube.olap.eval.function.mdx.logical;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapIsLeafFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsLeaf";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };


    public OlapIsLeafFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {

        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        // The MDX null is not a leaf, so the result is false and no member conversion is tried.
        if (arg0.isMdxNull())
            return asFalse();

        OlapMember member = args.toMember(context, 0);

        // This filter is passed to isMdxLeaf, so whether the member counts as a leaf is judged
        // over the members that the filter lets through.
        OlapMemberFilter filter = args.getSchemaPermissionsMemberFilter(context);

        return asBoolean(member.isMdxLeaf(
                filter
        ));
    }

}
