/*
 * Implements VisualTotals by evaluating the set, building clusters from it and registering them
 * through args.addVisualTotalsCluster, then returning the input unchanged. The optional second
 * argument is the caption pattern and defaults to "*". A set readable as plain members gives one
 * cluster. A crossjoin gives one cluster per tuple position, and any other set raises an argument
 * type mismatch.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSetHelper;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * VisualTotals(set [, pattern]): registers a visual totals cluster for the set (or for each
 * position of a crossjoin) and returns the set unchanged.
 */
public class OlapVisualTotalsFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "VisualTotals";

    /**
     * One or two arguments; position 1, the pattern, is typed VALUE and the rest keep the default
     * typing.
     */
    public static final OlapFunctionArgs ARGS =
        new OlapFunctionArgs(1, 2) {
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

    public OlapVisualTotalsFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        String pattern = "*";
        if (!args.isMissingArg(1)) {
            pattern = args.toString(context, 1);
        }

        OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
        // A non-null member set takes the single-cluster path and is returned in place of the
        // original set.
        OlapTupleSet<OlapMember> members = set.asMemberSet();
        if (members != null) {
            OlapVisualTotalsCluster cluster =
                new OlapVisualTotalsCluster(args.getRequestProperties(context), members, pattern);
            args.addVisualTotalsCluster(context, cluster);

            return members;
        }

        // The tuples are materialized into a list so each position can take its own fresh iterator
        // over the same data.
        OlapListTupleSet<? extends OlapTuple> cachedIterator = set.asTupleList();
        boolean isCrossjoin = set.isMembersCrossjoin();
        // Either the set's own crossjoin flag or an inspection of the tuples is enough to accept
        // it.
        if (!(isCrossjoin || OlapTupleSetHelper.isCrossjoin(cachedIterator.getTuples()))) {
            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(
                context,
                0,
                "set(member)/crossjoin(set(member))",
                "set"
            );
        }

        // An empty set registers nothing; otherwise the first tuple's member count sets the number
        // of clusters, e.g. tuples of (Year, Country) give one cluster for position 0 and one for
        // position 1.
        if (cachedIterator.size() > 0) {
            OlapTuple firstTuple = cachedIterator.getItem(0);
            for (int pos = 0; pos < firstTuple.getMemberCount(); pos++) {
                OlapVisualTotalsCluster cluster =
                    new OlapVisualTotalsCluster(
                        args.getRequestProperties(context),
                        cachedIterator.getIterator(false),
                        pos,
                        pattern
                    );
                args.addVisualTotalsCluster(context, cluster);
            }
        }

        return set;
    }
}
