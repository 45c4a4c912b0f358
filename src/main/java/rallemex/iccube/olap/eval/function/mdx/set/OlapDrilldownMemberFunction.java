/*
 * Evaluates the unbounded member drilldown. It passes the first set, the member set from the
 * second argument and an optional recursive flag to the shared doDrillDown logic. getChildren
 * supplies each tuple's children from that tuple's own drilldown, restricted by the call's member
 * and tuple filters.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapDrilldownMemberFunction extends OlapAbstractDrilldownMemberFunction {
    public static final String NAME = "DrilldownMember";

    /**
     * Built with 2 and 3; position 2 is an option, and the switch's single default branch keeps
     * the base type for every position.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isOption(final int pos) {
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
            default:
                return super.getType(pos);
            }
        }
    };

    public OlapDrilldownMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        final OlapTupleSet<? extends OlapTuple> set1 = args.toSet(context, 0, true);
        // A null first set gives the empty set; a null second set returns the first set unchanged.
        if (set1 == null) {
            return OlapSetFactory.empty();
        }

        final OlapTupleSet<OlapMember> set2 = args.toMemberSet(context, 1, true);
        if (set2 == null) {
            return set1;
        }

        boolean isRecursive = false;
        // isRecursive becomes true whenever the third argument is present, after toOption is
        // called with RECURSIVE.
        if (!args.isMissingArg(2)) {
            args.toOption(context, 2, OlapOption.RECURSIVE);
            isRecursive = true;
        }

        // -1 is passed as the count, the same value the unbounded level drilldown passes.
        return doDrillDown(context, args, set1, set2, isRecursive, -1);
    }

    @Override
    protected OlapIterator<? extends OlapTuple> getChildren(GFContext context, GFFunctionArgs args, OlapTuple tuple, int drilldownPos, int count) {
        // count is ignored; the children are the tuple's drilldown at drilldownPos, restricted by
        // the member and tuple filters taken from args.
        final OlapTupleSet<? extends OlapTuple> children = tuple.drilldown(args.getMemberFilter(context), args.getTupleFilter(context), drilldownPos);
        return children.getIterator(false);
    }
}
