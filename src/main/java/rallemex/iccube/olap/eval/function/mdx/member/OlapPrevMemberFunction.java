/*
 * Implements MDX PrevMember: it resolves one member argument and returns the member preceding it
 * as computed by getPrevMember under the context's member filter. An MDX null argument gives MDX
 * null.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapPrevMemberFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "PrevMember";

    /**
     * Takes one argument, whose type comes from the base OlapFunctionArgs default.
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

    public OlapPrevMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        // The raw entity is tested first, so toMember only converts a real member.
        if (memberEntity.isMdxNull()) {
            return asNull();
        }

        OlapMember member = args.toMember(context, 0);
        // The member filter limits which members count as previous, and the possibly null result
        // goes through asNullable.
        return asNullable(member.getPrevMember(args.getMemberFilter(context)));
    }

}
