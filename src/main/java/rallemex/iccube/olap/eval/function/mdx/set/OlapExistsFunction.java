/*
 * Lazily filters the tuples of the first set argument. With one argument it keeps the tuples whose
 * exists(null) is true. With two, it keeps a tuple when some tuple of the second set passes the
 * tuple filter, is not rejected when combined through the member tuple filter, and satisfies
 * OlapExistHelper.forExistsFunction with it. evalForCluster only wraps the first set's iterator in
 * the chosen filter, so the work happens as the result is iterated. The two-argument filter scans
 * one shared iterator over the second set, rewound for every candidate tuple.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.util.OlapExistHelper;

import org.jetbrains.annotations.Nullable;

public class OlapExistsFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Exists";

    /**
     * Takes one or two arguments; the getType override delegates every position to the default.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapExistsFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        final OlapTupleSet<? extends OlapTuple> set1 = args.toSet(context, 0);
        // The second argument is optional, and null here selects the single-argument path.
        final OlapTupleSet<? extends OlapTuple> set2 = !args.isMissingArg(1) ? args.toSet(context, 1) : null;
        if (set2 == null) {
            // One shared filter instance is enough because it holds no state.
            final OlapIterator<? extends OlapTuple> iter = OlapIteratorFactory.filter(set1.getIterator(false), ExistsIteratorFilter.INSTANCE);
            return OlapSetFactory.instance(iter);
        }
        final OlapTupleDimensionalityCache cache = args.getTupleDimensionalityCache(context);
        final OlapTupleFilter memberTupleFilter = args.getMemberTupleFilter(context);
        // The filter captures the second set and the filters once, so each candidate tuple reuses
        // them.
        final ExistingOlapIteratorFilter filter = new ExistingOlapIteratorFilter(context, cache, memberTupleFilter, args.getTupleFilter(context), set2);
        final OlapIterator<? extends OlapTuple> filtered = OlapIteratorFactory.filter(set1.getIterator(false), filter);
        return OlapSetFactory.instance(filtered);
    }


    /**
     * Accepts a tuple from the first set when the second set holds a matching tuple; cost grows
     * with the product of both set sizes, since each candidate rescans the second set.
     */
    private static class ExistingOlapIteratorFilter implements OlapAbstractIteratorFilter<OlapTuple> {
        private final IOlapEvaluationExceptionContext context;
        private final OlapTupleDimensionalityCache cache;
        @Nullable
        private final OlapTupleFilter memberTupleFilter;
        @Nullable
        private final OlapTupleFilter tupleFilter;
        /**
         * Reused across accept calls and rewound at the start of each, so its position belongs to
         * the current call only; newInstance gives a copy its own iterator.
         */
        private final OlapIterator<? extends OlapTuple> iter;
        private final OlapTupleSet<? extends OlapTuple> set2;

        public ExistingOlapIteratorFilter(final IOlapEvaluationExceptionContext context, final OlapTupleDimensionalityCache cache,
                                          @Nullable
                                          final OlapTupleFilter memberTupleFilter, @Nullable
                                          final OlapTupleFilter tupleFilter, final OlapTupleSet<? extends OlapTuple> set2) {
            this.context = context;
            this.cache = cache;
            this.memberTupleFilter = memberTupleFilter;
            this.tupleFilter = tupleFilter;
            this.iter = set2.getIterator(true);
            this.set2 = set2;
        }

        @Override
        public boolean accept(final OlapTuple tuple) {
            // A candidate rejected by the tuple filter fails at once, without scanning the second
            // set.
            if (tupleFilter != null && !tupleFilter.isAccepting(tuple)) {
                return false;
            }
            // Rewinds so every candidate is compared against the whole second set, not only what
            // the previous call left.
            iter.reset();
            OlapTuple tuple2;
            while ((tuple2 = iter.next()) != null) {
                if (tupleFilter != null && !tupleFilter.isAccepting(tuple2)) {
                    continue;
                }
                // When a member tuple filter is present, the pair is combined through
                // OlapTupleFactory and a KO result skips this pair without rejecting the
                // candidate.
                if (memberTupleFilter != null) {
                    final OlapTuple t = OlapTupleFactory.instance(context, cache, memberTupleFilter, tuple, tuple2);
                    if (t.isKO()) {
                        continue;
                    }
                }
                // Stops at the first match; an empty second set, or one whose tuples are all
                // skipped, rejects every candidate.
                if (OlapExistHelper.forExistsFunction(tuple, tuple2)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public IOlapIteratorFilter<OlapTuple> newInstance() {
            // Builds a fresh filter, which opens its own iterator on the second set so the copies
            // do not share a scan position.
            return new ExistingOlapIteratorFilter(context, cache, memberTupleFilter, tupleFilter, set2);
        }
    }

    /**
     * Keeps the tuples that report exists(null) as true; used when no second set is given.
     */
    private static class ExistsIteratorFilter implements OlapAbstractIteratorFilter<OlapTuple> {
        public static ExistsIteratorFilter INSTANCE = new ExistsIteratorFilter();

        @Override
        public boolean accept(final OlapTuple o) {
            return o.exists(null);
        }

        @Override
        public IOlapIteratorFilter<OlapTuple> newInstance() {
            // Returns itself, since the filter has no per-iteration state.
            return this;
        }
    }

}
