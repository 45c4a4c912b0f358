/*
 * Evaluates the unbounded level drilldown of a set. evalForCluster chooses the target level from
 * the optional level or index argument, then delegates to doEvalForLevel with -1 as the count.
 * addChildren supplies the unbounded way of adding children: all of them, in iterator order.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.List;

public class OlapDrilldownLevelFunction extends OlapAbstractDrilldownLevelFunction {
    public static final String NAME = "DrilldownLevel";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
            case 2:
                return OlapFunctionArgumentType.VALUE;
            default:
                return super.getType(pos);
            }
        }
    };


    public OlapDrilldownLevelFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        // A null result from toSet gives the empty set.
        OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }

        // With neither optional argument present, the lowest level is looked up with index 0.
        if (args.isMissingArg(1) && args.isMissingArg(2)) {
            OlapLevel level = getLowestLevel(context, args, set, 0);
            return doEvalForLevel(context, args, set, level, -1);
        }

        // Level and index are exclusive. A level alone is used as given, and an index alone
        // selects the lowest level for that index; for example, DrilldownLevel(s, , 1) looks it up
        // with index 1.
        if (!args.isMissingArg(1)) {
            if (args.isMissingArg(2)) {
                OlapLevel level = args.toLevel(context, 1);
                return doEvalForLevel(context, args, set, level, -1);
            }
        } else {
            int index = args.toInteger(context, 2);
            OlapLevel level = getLowestLevel(context, args, set, index);
            return doEvalForLevel(context, args, set, level, -1);
        }
        // Reached only when both level and index are given; the call is reported as a type
        // mismatch at position 2, using that argument's friendly type name.
        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 2, "numeric", args.getNonMissingArgEntity(context, 2, "numeric").getFriendlyTypeName());
    }

    @Override
    protected void addChildren(final GFFunctionArgs args, final List<OlapTuple> drilldown, final OlapTupleSet<? extends OlapTuple> children, final int count) {
        // count is ignored here; the iterator is reset and then every child is appended in order.
        OlapIterator<? extends OlapTuple> xchildren = children.getIterator(false);
        xchildren.reset();

        OlapTuple child;
        while ((child = xchildren.next()) != null) {
            drilldown.add(child);
        }
    }
}
