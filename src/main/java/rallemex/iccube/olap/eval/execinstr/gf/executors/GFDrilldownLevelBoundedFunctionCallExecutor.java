/*
 * Executes DrilldownLevelBounded: reads the set, a non-negative count and an optional level, then
 * walks the set. Each tuple whose member on the level's hierarchy sits on that level is followed
 * by at most count of its children. execute validates the arguments, and doEvalForLevel builds the
 * output list. addChildren ranks one tuple's children through the inherited applyLambda and
 * appends the survivors after their parent.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.OlapCountBoundedSortedVTuples;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDrilldownLevelBoundedFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownLevelBoundedFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFDrilldownLevelBoundedFunctionCallExecutor extends GFDrilldownBoundedFunctionCallExecutor {

    public GFDrilldownLevelBoundedFunctionCallExecutor(GFFunctionArgs funArgs,
            GFDrilldownLevelBoundedFunctionCallNode functionCallNode) {
        super(funArgs, functionCallNode);
    }

    @Override
    public OlapNonScalarEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        /*
         * Level:
         *      DrilldownLevelBounded(<Set>, count [, <Level> | <Index>] [, <NUMERIC_EXPRESSION>])
         */
        OlapTupleSet<? extends OlapTuple> set = funArgs.toSet(context, 0, true);
        // A set argument that converts to null ends the call with an empty set rather than an
        // error.
        if (set == null) {
            return OlapSetFactory.empty();
        }

        int count = funArgs.toInteger(context, 1);
        // Zero passes this check; only negative counts are reported as out of range.
        if (count < 0) {
            return (OlapNonScalarEntity) funArgs.onFunctionError(context, 1, OlapErrorCode.OUT_OF_RANGE,
                    "count", count, ">= 0");
        }

        OlapLevel level;

        // Argument 2 is the explicit level. Without it, the function chooses the lowest level from
        // the set.
        if (!funArgs.isMissingArg(2)) {
            level = funArgs.toLevel(context,2);
        } else {
            OlapDrilldownLevelBoundedFunction function = (OlapDrilldownLevelBoundedFunction) funArgs.getFunction();
            level = function.getLowestLevel(context, set, 0);
        }

        return doEvalForLevel(context, evaluator, set, level, count);
    }

    protected OlapNonScalarEntity doEvalForLevel(GFContext context, GFTupleEvaluator cache, OlapTupleSet<? extends OlapTuple> set,
                                                 @Nullable OlapLevel level, int count) {
        // With no level to drill, the input set is returned unchanged.
        if (level == null) {
            return set;
        }

        int drilldownHierarchyPos = -1;
        List<OlapTuple> drilldown = new ArrayList<>();

        OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
        tuples.reset();

        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            // The hierarchy position is resolved from the first tuple only and reused for the
            // rest, so every tuple is assumed to have the same layout.
            if (drilldownHierarchyPos == -1) {
                drilldownHierarchyPos = tuple.getMemberPos(level.getHierarchy());
                // A level whose hierarchy is absent from the tuples cannot be drilled and is
                // reported as an invalid hierarchy.
                if (drilldownHierarchyPos == -1) {
                    OlapNameContext nameContext = context.getNameContext();
                    return (OlapNonScalarEntity) funArgs.onFunctionError(context, OlapErrorCode.DRILLDOWN_INVALID_HIERARCHY,
                            level.getHierarchy().getUniqueName(nameContext));
                }
            }

            // the tuple itself is kept, followed by its bounded children when it lies on the drilled level
            drilldown.add(tuple);
            OlapMember member = tuple.getMember(drilldownHierarchyPos);
            // Only members exactly on the target level are expanded. A tuple whose member is above
            // or below that level is kept without children.
            if (member.getLevel().equals(level)) {
                OlapTupleSet<? extends OlapTuple> children =
                        tuple.drilldown(context.getMemberFilter(), context.getTupleFilter(), drilldownHierarchyPos);
                addChildren(context, cache, drilldown, children, count);
            }
        }

        // drilldown is empty only when the set had no tuples, in which case the original set is
        // returned.
        return drilldown.isEmpty() ? set : OlapSetFactory.instance(drilldown);
    }

    /**
     * Appends at most count of the children to drilldown, in the bounded collection's order, right
     * after the parent tuple already added.
     */
    protected void addChildren(GFContext context, GFTupleEvaluator cache, List<OlapTuple> drilldown,
                               OlapTupleSet<? extends OlapTuple> children, int count) {
        GFNode lambda;

        /*
         * Component:
         *      DrilldownLevelBounded(<Set>, count [, <Level | Index>] [, <NUMERIC_EXPRESSION>])
         */
        if (!funArgs.isMissingArg(3)) {
            // Argument 3 is the optional numeric expression that ranks the children.
            lambda = funArgs.getArg(3);
        } else {
            // Without an expression, a node holding the blank tuple is evaluated for each child.
            lambda = new GFTupleNode(true, null, OlapBlankTuple.INSTANCE);
        }

        OlapDrilldownLevelBoundedFunction function = (OlapDrilldownLevelBoundedFunction) funArgs.getFunction();
        // A new bounded collection is made for each parent, so the count limit applies per parent
        // and not across the whole result. It is given the schema's localized string comparator.
        OlapCountBoundedSortedVTuples boundedChildren = function.createSortedTuples(context,
                context.getSchema().getLocalizedStringComparator(), count);

        applyLambda(context, cache, lambda, children, boundedChildren, count);
        // Survivors are copied into drilldown after the parent tuple.
        boundedChildren.addTo(drilldown);
    }
}
