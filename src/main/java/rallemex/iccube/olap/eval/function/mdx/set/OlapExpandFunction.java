/*
 * Lazily replaces each member of its argument with that member's children, as returned by
 * getChildrenR under the member filter. A single member becomes a one-member set first. A
 * crossjoin of member sets is expanded member set by member set through decorateMemberCrossjoin
 * when that succeeds. Sets with no dimensionality or a single hierarchy go through ExpandIterator.
 * Wider tuple sets go through ExpandTupleIterator, which rebuilds each tuple as a crossjoin of
 * one-member sets and expands those. Both iterators pull the next source item only when the
 * current inner iterator runs dry.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapExpandFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Expand";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapExpandFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        final OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        // An MDX null argument yields an empty set instead of an error.
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        final OlapTupleSet<? extends OlapTuple> set;
        final OlapMember member = args.toMemberIfApplicable(context, 0);
        if (member != null) {
            set = OlapSetFactory.instance(new OlapMember[]{member});
        } else {
            set = args.toSet(context, 0);
            // For a crossjoin of member sets, each member set is wrapped in ExpandIterator so the
            // crossjoin is kept; a null result falls through to the general path below.
            if (set.isMembersCrossjoin()) {
                final OlapTupleSet<? extends OlapTuple> expanded = set.decorateMemberCrossjoin(memberSet -> new ExpandIterator(memberSet, args.getMemberFilter(context)));
                if (expanded != null) {
                    return expanded;
                }
            }
        }
        final OlapMemberFilter filter = args.getMemberFilter(context);
        // Single-hierarchy or unknown dimensionality goes to onMemberSet, whose cast to a member
        // iterator relies on this branch.
        if (set.getTupleDimensionality() == null || set.getTupleDimensionality().cardinality() == 1) {
            return onMemberSet(set, filter);
        }
        final OlapTupleFilter tupleFilter = args.getTupleFilter(context);
        return onTupleSet(set, filter, tupleFilter, context);
    }

    @NotNull
    private static OlapTupleSet<OlapMember> onMemberSet(final OlapTupleSet<? extends OlapTuple> set, final OlapMemberFilter filter) {
        return OlapSetFactory.instance(
                new ExpandIterator((OlapIterator<OlapMember>) set.getIterator(false), filter)
        );
    }

    private OlapNonScalarEntity onTupleSet(final OlapTupleSet<? extends OlapTuple> set, final OlapMemberFilter filter, final OlapTupleFilter tupleFilter, final GFContext context) {
        return OlapSetFactory.instance(
                new ExpandTupleIterator(set.getIterator(false), filter, tupleFilter, context)
        );
    }

    /**
     * For each source tuple, builds an iterator of expanded tuples and drains it before moving on.
     * A tuple (a, b) becomes a crossjoin of the one-member sets {a} and {b}, each wrapped in
     * ExpandIterator, so the output pairs the children of a with the children of b, subject to the
     * tuple filter.
     */
    private static class ExpandTupleIterator extends OlapBaseIterator<OlapTuple> {
        private final OlapIterator<? extends OlapTuple> iterator;
        private final OlapTupleFilter tupleFilter;
        private final OlapMemberFilter memberFilter;
        private final GFContext context;
        /**
         * Null means the next call must build the iterator for the next source tuple.
         */
        private OlapBaseIterator<OlapTuple> currentTupleIter;

        public ExpandTupleIterator(final OlapIterator<? extends OlapTuple> iterator, final OlapMemberFilter filter, final OlapTupleFilter tupleFilter, final GFContext context) {
            this.iterator = iterator;
            this.tupleFilter = tupleFilter;
            this.memberFilter = filter;
            this.context = context;
        }

        @Override
        @Nullable
        protected OlapTuple safeNext() {
            // Fetches the next source tuple's iterator when none is active; a null result means
            // the source is exhausted.
            if (currentTupleIter == null) {
                currentTupleIter = nextTupleIter();
            }
            if (currentTupleIter == null) {
                return null;
            }
            final OlapTuple next = currentTupleIter.next();
            // Drops the exhausted inner iterator and recurses, which moves to the next source
            // tuple until one yields a value or the source ends.
            if (next == null) {
                currentTupleIter = null;
                return safeNext();
            }
            return next;
        }

        private OlapBaseIterator<OlapTuple> nextTupleIter() {
            final OlapTuple tuple = iterator.next();
            if (tuple == null) {
                return null;
            }
            // convert tuple-> set of set-of-member
            final List<OlapIterable<OlapTuple>> tupleAsSet = new ArrayList<>();
            // Each member of the tuple becomes its own one-member set; the predicate m -> true
            // includes every member.
            tuple.forEach(member -> {
                tupleAsSet.add(OlapSetFactory.instance(member));
            }, m -> true);
            // Builds a new crossjoin context for every source tuple from the statement and prepare
            // contexts.
            final OlapFastCrossjoinContext cjContext = new OlapFastCrossjoinContext(context.getStatementExecutionContext(), context.getPrepareContext(), S_NonEmptyBehavior.one());
            final OlapFastCrossjoinIterator cj = new OlapFastCrossjoinIterator(cjContext,
                    tupleAsSet, tupleFilter);
            // stack expand(set) over single tuple
            return cj.decorateMemberCrossjoin(m -> new ExpandIterator(m, memberFilter));
        }

        @Override
        public void reset() {
            iterator.reset();
            // Clearing the inner iterator makes the next call restart from the first source tuple.
            currentTupleIter = null;
        }

        @Override
        public OlapIterator<OlapTuple> newInstance() {
            // The copy wraps a fresh source iterator and starts with no inner iterator.
            return new ExpandTupleIterator(iterator.newInstance(), memberFilter, tupleFilter, context);
        }

        @Override
        @Nullable
        public OlapTupleDimensionality getTupleDimensionality() {
            // Reports the source's dimensionality unchanged.
            return iterator.getTupleDimensionality();
        }

        @Override
        public boolean mightHaveCalcMember() {
            return iterator.mightHaveCalcMember();
        }
    }

    /**
     * Iterates the children of each member in turn. For {A, B}, where A has children A1 and A2 and
     * B has none, it yields A1 then A2.
     */
    private static class ExpandIterator extends OlapBaseIterator<OlapMember> {
        private final OlapIterator<OlapMember> memberSet;
        private final OlapMemberFilter memberFilter;
        private OlapIterator<OlapMember> currentBase;

        public ExpandIterator(final OlapIterator<OlapMember> memberSet, @Nullable
        final OlapMemberFilter memberFilter) {
            this.memberSet = memberSet;
            this.memberFilter = memberFilter;
        }

        @Override
        @Nullable
        protected OlapMember safeNext() {
            // Null means the next member of the source must be fetched and its children opened.
            if (currentBase == null) {
                final OlapMember nextBaseMember = memberSet.next();
                if (nextBaseMember == null) {
                    return null;
                }
                // Children come from getChildrenR under the optional member filter, and the
                // iterator is reset so it starts at the first child.
                currentBase = nextBaseMember.getChildrenR(memberFilter, null, true);
                currentBase.reset();
            }
            final OlapMember next = currentBase.next();
            // A member with no remaining children contributes nothing, and the recursion moves on
            // to the next source member.
            if (next == null) {
                currentBase = null;
                return safeNext();
            }
            return next;
        }

        @Override
        public void reset() {
            memberSet.reset();
            // Clearing the current children iterator makes the next call restart from the first
            // source member.
            currentBase = null;
        }

        @Override
        public OlapIterator<OlapMember> newInstance() {
            // The new instance wraps a fresh copy of the memberSet iterator, so the two keep
            // their own position.
            return new ExpandIterator(memberSet.newInstance(), memberFilter);
        }

        @Override
        @Nullable
        public OlapTupleDimensionality getTupleDimensionality() {
            // Reports the source member set's dimensionality unchanged.
            return memberSet.getTupleDimensionality();
        }

        @Override
        public boolean mightHaveCalcMember() {
            return memberSet.mightHaveCalcMember();
        }
    }
}
