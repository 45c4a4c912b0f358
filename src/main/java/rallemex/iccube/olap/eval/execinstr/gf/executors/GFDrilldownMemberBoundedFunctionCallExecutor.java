/*
 * Executes DrilldownMemberBounded: tuples of the first set are copied to the output, and those
 * whose member at the drill position belongs to the second set are followed by up to count ranked
 * children. Children are drilled again when the RECURSIVE option is given. doDrillDown walks the
 * first set with a lookahead iterator. doDrillDownR expands one tuple, depth first, and
 * getChildren ranks a tuple's children through the inherited applyLambda.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.OlapCountBoundedSortedVTuples;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapLookaheadIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDrilldownMemberBoundedFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.set.OlapAbstractDrilldownMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownMemberBoundedFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GFDrilldownMemberBoundedFunctionCallExecutor extends GFDrilldownBoundedFunctionCallExecutor {

    public GFDrilldownMemberBoundedFunctionCallExecutor(GFFunctionArgs funArgs,
            GFDrilldownMemberBoundedFunctionCallNode functionCallNode) {
        super(funArgs, functionCallNode);
    }

    @Override
    public OlapNonScalarEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        /*
         * Set-Set:
         *      DrilldownMemberBounded(<Set>, <Set>, count [, <NUMERIC_EXPRESSION>] [, RECURSIVE])
         */
        OlapTupleSet<? extends OlapTuple> set1 = funArgs.toSet(context, 0, true);
        if (set1 == null) {
            return OlapSetFactory.empty();
        }

        OlapTupleSet<OlapMember> set2 = funArgs.toMemberSet(context, 1, true);
        // Without a member set to drill on, the first set is returned as is.
        if (set2 == null) {
            return set1;
        }

        int count = funArgs.toInteger(context, 2);
        // Count is argument 2; zero passes, negative values are reported as out of range.
        if (count < 0) {
            return (OlapNonScalarEntity) funArgs.onFunctionError(context, 2, OlapErrorCode.OUT_OF_RANGE,
                    "count", count, ">= 0");
        }

        boolean isRecursive = false;

        // Argument 4 is converted with toOption against RECURSIVE, after which recursion is
        // switched on.
        if (!funArgs.isMissingArg(4)) {
            funArgs.toOption(context, 4, OlapOption.RECURSIVE);
            isRecursive = true;
        }

        return doDrillDown(context, evaluator, set1, set2, isRecursive, count);
    }

    protected OlapNonScalarEntity doDrillDown(GFContext context, GFTupleEvaluator cache,
            OlapTupleSet<? extends OlapTuple> set1, OlapTupleSet<OlapMember> set2,
            boolean recursive, int count) {
        List<OlapTuple> drilldown = new ArrayList<>();

        OlapIterator<? extends OlapTuple> set1Iterator = set1.getIterator(false);
        // The lookahead wrapper lets the loop peek at the next tuple without consuming it, which
        // the child check below needs.
        OlapLookaheadIterator<? extends OlapTuple> tuples1 = new OlapLookaheadIterator<>(set1Iterator);

        Set<OlapMember> xset2 = null;
        int drilldownPos = -1;

        OlapTuple tuple1;
        tuples1.reset();

        while ((tuple1 = tuples1.next()) != null) {
            // Setup runs on the first tuple: set2 is turned into a member set, and the drill
            // position comes from the hierarchy of the first member taken from it.
            if (drilldownPos == -1) {
                xset2 = OlapAbstractDrilldownMemberFunction.setupSetExpression2(set2);
                // Breaking on the first tuple leaves drilldown empty, so the method returns set1
                // unchanged.
                if (xset2 == null || xset2.isEmpty()) {
                    // not found, we are over
                    break;
                }

                drilldownPos = tuple1.getMemberPos(xset2.iterator().next().getHierarchy());
            }

            // If the tuples lack that hierarchy, the loop stops before adding anything and set1 is
            // returned.
            if (drilldownPos == -1) {
                break;
            }

            drilldown.add(tuple1);

            // Passes the current tuple and the peeked next tuple, at the drill position, to
            // isChild.
            if (!OlapAbstractDrilldownMemberFunction.isChild(tuple1, tuples1.lookahead(), drilldownPos)) {
                // drill down only when the next tuple is not already a child of this one
                doDrillDownR(context, cache, drilldown, tuple1, drilldownPos, xset2, recursive, count);
            }
        }

        return drilldown.isEmpty() ? set1 : OlapSetFactory.instance(drilldown);
    }

    /**
     * Appends the bounded children of tuple1 only when its member at drilldownPos is in xset2.
     * With recursion on, each child is expanded right after it is added. For example, A in xset2
     * with ranked children A1, A2, and A1 in xset2 with child A1a, gives A, A1, A1a, A2.
     */
    private void doDrillDownR(GFContext context, GFTupleEvaluator cache, List<OlapTuple> drilldown, OlapTuple tuple1,
                              int drilldownPos, Set<OlapMember> xset2, boolean recursive, int count) {
        if (xset2.contains(tuple1.getMember(drilldownPos))) {
            // The returned children are already limited to count and ordered, so the loop appends
            // them as they come.
            OlapIterator<? extends OlapTuple> filteredChildren = getChildren(context, cache, tuple1, drilldownPos, count);
            filteredChildren.reset();

            OlapTuple child;
            while ((child = filteredChildren.next()) != null) {
                drilldown.add(child);
                if (recursive) {
                    // The count limit applies again at each level, because every call ranks its
                    // own children.
                    doDrillDownR(context, cache, drilldown, child, drilldownPos, xset2, recursive, count);
                }
            }
        }
    }

    /**
     * Builds a fresh bounded collection for one parent and fills it from the parent's filtered
     * children at drilldownPos. It returns an iterator over the kept children.
     */
    protected OlapIterator<? extends OlapTuple> getChildren(GFContext context, GFTupleEvaluator cache,
            OlapTuple tuple, int drilldownPos, int count) {
        GFNode lambda;

        /*
         * Component:
         *      DrilldownMemberBounded(<Set>, <Set>, count [, <NUMERIC_EXPRESSION>] [, RECURSIVE])
         */
        if (!funArgs.isMissingArg(3)) {
            // Argument 3 is the optional numeric expression used to rank children.
            lambda = funArgs.getArg(3);
        } else {
            // When the expression is absent, a blank-tuple node is evaluated instead.
            lambda = new GFTupleNode(true, null, OlapBlankTuple.INSTANCE);
        }

        OlapDrilldownMemberBoundedFunction function = (OlapDrilldownMemberBoundedFunction) funArgs.getFunction();
        OlapCountBoundedSortedVTuples boundedChildren = function.createSortedTuples(context,
                context.getSchema().getLocalizedStringComparator(), count);

        OlapTupleSet<? extends OlapTuple> children = tuple.drilldown(context.getMemberFilter(),
                context.getTupleFilter(), drilldownPos);

        applyLambda(context, cache, lambda, children, boundedChildren, count);
        // The collection is read back as a set so that its tuples can be iterated in its order.
        OlapTupleSet<OlapTuple> boundedChildrenSet = boundedChildren.asSet();

        return boundedChildrenSet.getIterator(false);
    }
}
