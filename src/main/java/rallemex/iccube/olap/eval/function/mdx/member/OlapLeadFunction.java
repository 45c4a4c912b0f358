/*
 * Implements MDX Lead: it takes a member and an integer offset and returns the member that many
 * positions after it, using OlapMember.lead with the context's member filter. An MDX null member
 * yields MDX null.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapLeadFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "Lead";

    /**
     * Takes two arguments. Position 1 is declared VALUE so the offset is a scalar readable by
     * toInteger, and position 0 keeps the base type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                case 1:
                    return OlapFunctionArgumentType.VALUE;
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapLeadFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        if (memberEntity.isMdxNull()) {
            return asNull();
        }

        OlapMember member = args.toMember(context, 0);
        // The offset is read only once the member is known not to be MDX null, so its evaluation
        // is skipped in the null case.
        int index = args.toInteger(context, 1);
        // The result of lead is passed through asNullable before being returned.
        return asNullable(member.lead(args.getMemberFilter(context), index));
    }

}
