/*
 * Maps a member to its defined-fact indexing member. It returns null when the argument is MDX
 * null, when the member has no such indexing member, or when the context's member filter rejects
 * it. Its steps match the facts-member variant, differing only in which indexing member is
 * fetched.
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

public class OlapDefinedFactsMemberFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "DefinedFactsMember";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapDefinedFactsMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        // MDX null input returns asNull before toMember is called.
        if (arg0.isMdxNull()) {
            return asNull();
        }
        OlapMember member = args.toMember(context, 0);
        OlapMemberFilter filter = args.getMemberFilter(context);
        OlapMember indexingMember = member.getDefinedFactIndexingMember();
        if (indexingMember != null) {
            // A null filter means no filtering; a rejecting filter turns the found member into
            // null rather than raising an error.
            if (filter != null && !filter.isAccepting(indexingMember)) {
                indexingMember = null;
            }
        }
        return asNullable(indexingMember);
    }

}
