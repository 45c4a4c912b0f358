/*
 * Drops tuples from a set by wrapping its iterator in a filter and returning the filtered iterator
 * as a set. The filter keeps a tuple when it has no member of the target level's hierarchy, or
 * when that member's level is no deeper than the target level. Without a level argument, the
 * target is the previous level of the deepest level found among the first members of the tuples;
 * when either is missing, the set is returned unchanged.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import org.jetbrains.annotations.Nullable;

/**
 * DrillUpLevel ( set [ , level_expr ] ): drops the tuples whose member of the level's hierarchy
 * is below the given level (by default the level above the lowest one of the set).
 */
public class OlapDrillUpLevelFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "DrillUpLevel";
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(
        1, 2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    public OlapDrillUpLevelFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        var arg0 = args.getNonMissingArgEntity(context, 0, "set");
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        // The set is iterated twice when the level is derived: once in getLowestLevel and again
        // through the filter.
        OlapTupleSet<? extends OlapTuple> set1 = args.toSet(context, 0);
        OlapLevel argLevel;
        if (args.isMissingArg(1)) {
            OlapLevel lowestLevel = getLowestLevel(set1);
            // An empty set has no lowest level and is returned as is.
            if (lowestLevel == null) {
                return set1;
            }
            argLevel = lowestLevel.getPreviousLevel();
            // The deepest level has no previous level, so there is nothing to drill up to and the
            // set is returned unchanged.
            if (argLevel == null) {
                return set1;
            }
        }
        else {
            argLevel = args.toLevel(context, 1);
        }
        var iter = OlapIteratorFactory.filter(set1.getIterator(false), new OlapDrillupLevelIteratorFilter(argLevel));
        return OlapSetFactory.instance(iter);
    }

    protected @Nullable OlapLevel getLowestLevel(OlapTupleSet<? extends OlapTuple> set) {
        OlapLevel lowestLevel = null;
        var tuples = set.getIterator(false);
        tuples.reset();
        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            var member = tuple.getMember(0);
            // Only the first member of each tuple is examined; with a strict greater-than, the
            // first level met wins among levels of equal depth.
            if (lowestLevel == null || member.getLevel().getDepth() > lowestLevel.getDepth()) {
                lowestLevel = member.getLevel();
            }
        }
        return lowestLevel;
    }

    private static class OlapDrillupLevelIteratorFilter implements OlapAbstractIteratorFilter<OlapTuple> {
        /**
         * Hierarchy of the target level, looked up in each tuple rather than assuming a position.
         */
        private final OlapHierarchy set2Hierarchy;
        private final int levelDepth;

        public OlapDrillupLevelIteratorFilter(OlapLevel argLevel) {
            this.levelDepth = argLevel.getDepth();
            this.set2Hierarchy = argLevel.getHierarchy();
        }


        @Override
        public boolean accept(OlapTuple item) {
            var oMember = item.getMember(set2Hierarchy);
            // Tuples with no member of this hierarchy pass through untouched.
            if (oMember == null) {
                return true;
            }
            // With levelDepth 1, members at depth 0 or 1 are kept and a member at depth 2 is
            // dropped.
            return oMember.getLevel().getDepth() <= levelDepth;
        }

        @Override
        public IOlapIteratorFilter<OlapTuple> newInstance() {
            // The filter has only final fields and no per-iteration state, so the same instance is
            // returned instead of a new one.
            return this;
        }
    }
}
