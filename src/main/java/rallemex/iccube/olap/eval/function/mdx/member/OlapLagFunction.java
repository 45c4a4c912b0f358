/*
 * Implements MDX Lag: it takes a member and an integer offset and returns the member that many
 * positions before it, using OlapMember.lag with the context's member filter. An MDX null member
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

public class OlapLagFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "Lag";

    /**
     * Takes two arguments. Position 1 is declared VALUE so the offset arrives as a scalar that
     * toInteger can read, and position 0 keeps the base type.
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

    public OlapLagFunction() {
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
        // The offset is only evaluated after the null check, so it is skipped entirely when the
        // member is MDX null.
        int index = args.toInteger(context, 1);
        // lag may return null, as the checks in ParallelPeriod show, so the result goes through
        // asNullable.
        return asNullable(member.lag(args.getMemberFilter(context), index));
    }

}
