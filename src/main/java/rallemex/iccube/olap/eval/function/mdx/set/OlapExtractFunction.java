/*
 * Supplies the per-tuple transform for Extract through the inherited createTupleTransform hook.
 * Each tuple is mapped to tuple.extract over the given hierarchies, using the dimensionality cache
 * and optional tuple filter passed in.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapIteratorTransform;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapExtractFunction extends OlapBaseTupleTransformFunction {
    public static final String NAME = "Extract";

    public OlapExtractFunction() {
        super(NAME);
    }

    @Override
    protected MyTransform createTupleTransform(final Set<OlapHierarchy> hierarchies, final IOlapEvaluationExceptionContext errContext, final OlapTupleDimensionalityCache cache,
                                               @Nullable
                                               final OlapTupleFilter tupleFilter) {
        // Each call builds a new transform holding the hierarchies, cache, error context and
        // optional tuple filter.
        return new ExtractTuple(errContext, cache, hierarchies, tupleFilter);
    }

    private class ExtractTuple extends MyTransform {
        public ExtractTuple(final IOlapEvaluationExceptionContext errContext, final OlapTupleDimensionalityCache cache, final Set<OlapHierarchy> hierarchies,
                @Nullable
                final OlapTupleFilter tupleFilter) {
            super(errContext, cache, hierarchies, tupleFilter);
        }

        @Override
        public long fastEstimatedSize(final long originalCollectionSize) {
            // The estimate is the input size unchanged, so a 500-tuple input is estimated at 500.
            return originalCollectionSize;
        }

        @Override
        public OlapTupleDimensionality getTupleDimensionality(@Nullable
        final OlapTupleDimensionality dimensionality) {
            // The result dimensionality is always hierarchiesD from the base class, whatever the
            // input dimensionality is.
            return hierarchiesD;
        }

        @Override
        protected OlapTuple transformTuple(final OlapTuple tuple) {
            // The work is delegated to tuple.extract with the same cache, filter and hierarchies
            // for every tuple.
            return tuple.extract(errContext, cache, tupleFilter, hierarchies);
        }

        @Override
        public IOlapIteratorTransform<OlapTuple, OlapTuple> newInstance() {
            // The copy shares the same settings, since the transform holds no per-iteration state.
            return new ExtractTuple(errContext, cache, hierarchies, tupleFilter);
        }
    }
}
