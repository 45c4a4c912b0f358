/*
 * Supplies the shared steps for drilling a set of tuples down by level. getLowestLevel finds the
 * deepest level present at one member position. doEvalForLevel rebuilds the set so that each tuple
 * at a chosen level is followed by its children. Subclasses decide through addChildren which
 * children are kept and how count limits them. A null level from getLowestLevel can be passed
 * straight to doEvalForLevel, which then returns the set unchanged.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractDrilldownLevelFunction extends OlapMdxNavigationFunction {
    public OlapAbstractDrilldownLevelFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * Scans tuples in order and keeps the level with the greatest depth at position pos; ties keep
     * the first one seen, so members at depths 1, 2, 2 give the first depth-2 level. An empty set
     * returns null without checking pos, and a negative pos is reported only once a tuple exists.
     * The scan stops at the first tuple with too few members and returns what was found before it.
     */
    @Nullable
    public OlapLevel getLowestLevel(IOlapEvaluationExceptionContext context, OlapTupleSet<? extends OlapTuple> set, int pos) {
        OlapLevel lowestLevel = null;
        OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
        tuples.reset();
        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            if (pos < 0) {
                return onFunctionError(context, OlapErrorCode.OUT_OF_RANGE, "hierarchy/member index", pos, ">= 0");
            }
            if (pos >= tuple.getMemberCount()) {
                break;
            }
            final OlapMember member = tuple.getMember(pos);
            if ((lowestLevel == null) || (member.getLevel().getDepth() > lowestLevel.getDepth())) {
                lowestLevel = member.getLevel();
            }
        }
        return lowestLevel;
    }

    /**
     * Same scan as the overload above, but errors go through the GF arguments and context instead
     * of this function's own error handler.
     */
    @Nullable
    protected OlapLevel getLowestLevel(GFContext context, GFFunctionArgs args, OlapTupleSet<? extends OlapTuple> set, int pos) {
        OlapLevel lowestLevel = null;
        OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
        tuples.reset();
        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            if (pos < 0) {
                return args.onFunctionError(context, OlapErrorCode.OUT_OF_RANGE, "hierarchy/member index", pos, ">= 0");
            }
            if (pos >= tuple.getMemberCount()) {
                break;
            }
            final OlapMember member = tuple.getMember(pos);
            if ((lowestLevel == null) || (member.getLevel().getDepth() > lowestLevel.getDepth())) {
                lowestLevel = member.getLevel();
            }
        }
        return lowestLevel;
    }

    protected OlapNonScalarEntity doEvalForLevel(GFContext context, GFFunctionArgs args, OlapTupleSet<? extends OlapTuple> set, @Nullable OlapLevel level, int count) {
        // With no level there is nothing to drill, so the input set is returned as is.
        if (level == null) {
            return set;
        }
        int drilldownHierarchyPos = -1;
        List<OlapTuple> drilldown = new ArrayList<>();
        OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
        tuples.reset();
        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            // The hierarchy position is looked up on the first tuple only and reused for every
            // later tuple, so all tuples are taken to share that layout; a first tuple without the
            // level's hierarchy raises an error.
            if (drilldownHierarchyPos == -1) {
                drilldownHierarchyPos = tuple.getMemberPos(level.getHierarchy());
                if (drilldownHierarchyPos == -1) {
                    OlapNameContext nameContext = args.getNameContext(context);
                    return args.onFunctionError(context, OlapErrorCode.DRILLDOWN_INVALID_HIERARCHY, level.getHierarchy().getUniqueName(nameContext));
                }
            }
            // Every tuple keeps its place, and any children are appended right after it.
            drilldown.add(tuple);
            OlapMember member = tuple.getMember(drilldownHierarchyPos);
            // Only members exactly at the target level are expanded; others pass through alone.
            // Children are drilled with the context's member and tuple filters, and addChildren
            // chooses which of them to append, using count.
            if (member.getLevel().equals(level)) {
                OlapTupleSet<? extends OlapTuple> children = tuple.drilldown(args.getMemberFilter(context), args.getTupleFilter(context), drilldownHierarchyPos);
                addChildren(args, drilldown, children, count);
            }
        }
        // drilldown is empty only when the input yielded no tuples.
        return drilldown.isEmpty() ? set : OlapSetFactory.instance(drilldown);
    }

    protected abstract void addChildren(GFFunctionArgs args, List<OlapTuple> drilldown, OlapTupleSet<? extends OlapTuple> children, int count);
}
