/*
 * Maps a member to its fact indexing member. An MDX null argument returns asNull; otherwise the
 * getFactIndexingMember result is kept only if the context's member filter is absent or accepts
 * it.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapFactsMemberFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "FactsMember";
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

    public OlapFactsMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        if (arg0.isMdxNull()) {
            return asNull();
        }
        OlapMember member = args.toMember(context, 0);
        OlapMemberFilter filter = args.getMemberFilter(context);
        OlapMember indexingMember = member.getFactIndexingMember();
        // The filter is consulted only when an indexing member exists; a rejection yields null
        // through asNullable rather than an error.
        if (indexingMember != null) {
            if (filter != null && !filter.isAccepting(indexingMember)) {
                indexingMember = null;
            }
        }
        return asNullable(indexingMember);
    }

}
