/*
 * Builds the LastPeriods set by delegating to the member's lastPeriods with the count from
 * argument 0 and the current member filter. Cheap short-circuits come first: a count of 0, an MDX
 * null member or an unresolved member all give the empty set. The member argument is treated as
 * required even though the argument spec allows a single argument.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

public class OlapLastPeriodsFunction extends OlapMdxTimeNavigationFunction {

    public static final String NAME = "LastPeriods";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }

    };

    public OlapLastPeriodsFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // A count of 0 returns the empty set without evaluating the member; any other value,
        // negative included, is passed on to lastPeriods.
        int index = args.toInteger(context, 0);
        if (index == 0) {
            return OlapSetFactory.empty();
        }
        if (args.isMissingArg(1)) {
            // The missing-argument handler's result is cast to the non-scalar return type.
            return (OlapNonScalarEntity) args.onFunctionArgMissing(context, 1, "member");
        }
        OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "member");
        if (arg1.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        OlapMember member = args.toMember(context, 1);
        if (member == null) {
            return OlapSetFactory.empty();
        }
        // The member filter from the context limits which members lastPeriods may return, and
        // asNullable wraps the result.
        return asNullable(member.lastPeriods(args.getMemberFilter(context), index));
    }

}
