/*
 * Implements an MDX set transform that replaces each tuple with the part of it lying outside a
 * given set of hierarchies. The base function passes the hierarchies, error context,
 * dimensionality cache and optional filter to createTupleTransform, which wraps them in
 * ExtractTuple. That transform maps tuples one by one through OlapTuple.extractOthers. It also
 * reports the resulting dimensionality, so later steps know which hierarchies remain.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.collection.IOlapIteratorTransform;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.mdx.set.OlapBaseTupleTransformFunction;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapExtractOthersFunction extends OlapBaseTupleTransformFunction {
    public static final String NAME = "ExtractOthers";

    public OlapExtractOthersFunction() {
        super(NAME);
    }

    @Override
    protected MyTransform createTupleTransform(Set<OlapHierarchy> hierarchies, IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter) {
        return new ExtractTuple(errContext, cache, hierarchies, tupleFilter);
    }

    /**
     * Holds only the state passed to the base transform, so copies made by newInstance are built
     * from the same values.
     */
    private class ExtractTuple extends MyTransform {

        public ExtractTuple(IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, Set<OlapHierarchy> hierarchies, @Nullable OlapTupleFilter tupleFilter) {
            super(errContext, cache, hierarchies, tupleFilter);
        }

        /**
         * Each input tuple yields one output tuple, so the estimate is the input size unchanged.
         */
        public long fastEstimatedSize(long originalCollectionSize) {
            return originalCollectionSize;
        }

        /**
         * Removes the extracted hierarchies from the dimensionality: for input bits {0, 2, 5} and
         * hierarchiesD bits {2}, the result holds {0, 5}. A null dimensionality stays null.
         */
        public @Nullable OlapTupleDimensionality getTupleDimensionality(@Nullable OlapTupleDimensionality dimensionality) {
            if (dimensionality == null) {
                return null;
            }

            // The result goes into a new bit set; both input bit sets are only read.
            OlapBitSet dim = new OlapBitSet();
            final OlapBitSet dimensionalityBS = dimensionality.asBitSet();
            final OlapBitSet hierarchiesBS = hierarchiesD.asBitSet();
            // Visits only the set bits of the input, keeping each one that is not among the
            // extracted hierarchies.
            for (int i = dimensionalityBS.nextSetBit(0); i >= 0; i = dimensionalityBS.nextSetBit(i + 1)) {
                if (!hierarchiesBS.get(i)) {
                    dim.set(i);
                }
            }

            return new OlapTupleDimensionality(dim);
        }

        protected OlapTuple transformTuple(OlapTuple tuple) {
            return tuple.extractOthers(errContext, cache, tupleFilter, hierarchies);
        }

        /**
         * Returns a fresh transform carrying the same context, cache, hierarchies and filter.
         */
        public IOlapIteratorTransform<OlapTuple, OlapTuple> newInstance() {
            return new ExtractTuple(errContext, cache, hierarchies, tupleFilter);
        }
    };
}
