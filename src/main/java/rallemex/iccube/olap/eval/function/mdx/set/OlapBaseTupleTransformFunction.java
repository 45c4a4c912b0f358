/*
 * Base for set functions that map each tuple of a set onto a group of hierarchies. Argument 0 is
 * the set, and arguments 1 onward are hierarchies collected into a set, so a repeated hierarchy
 * counts once. The subclass builds a MyTransform over them, which is applied lazily to the set's
 * iterator. The transformed tuples then pass through a distinct step, so tuples that become equal
 * appear once.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapIteratorTransform;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseTupleTransformFunction extends OlapNonScalarEntityFunction
{
    /**
     * At least two arguments are required, the set and one or more hierarchies, with no upper
     * bound.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    public OlapBaseTupleTransformFunction(String name)
    {
        super(name, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        OlapTupleSet<? extends OlapTuple> tuples = args.toSet(context, 0);

        Set<OlapHierarchy> hierarchies = new HashSet<>(args.size());

        for (int ii = 1; ii < args.size(); ii++) {
            OlapHierarchy hierarchy = args.toHierarchyX(context, ii, false);

            hierarchies.add(hierarchy);
        }

        // The error context is snapshotted now because the transformation, and any error it
        // raises, runs later when the result is iterated.
        IOlapEvaluationExceptionContext errContext = args.getErrorContext(context).snapshotForError();

        OlapTupleDimensionalityCache cache = args.getTupleDimensionalityCache(context);

        OlapTupleFilter tupleFilter = args.getTupleFilter(context);

        MyTransform transform = createTupleTransform(hierarchies, errContext, cache, tupleFilter);

        OlapIterator<? extends OlapTuple> iterator = tuples.getIterator(false);

        OlapIterator<OlapTuple> extract = OlapIteratorFactory.transform(iterator, transform);

        return OlapSetFactory.instance(
                OlapIteratorFactory.distinct(extract)
        );
    }

    protected abstract MyTransform createTupleTransform(Set<OlapHierarchy> hierarchies, IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter);

    protected abstract class MyTransform extends OlapIteratorTransform<OlapTuple, OlapTuple>
    {
        protected final IOlapEvaluationExceptionContext errContext;
        protected final OlapTupleDimensionalityCache cache;

        protected final Set<OlapHierarchy> hierarchies;
        protected final OlapTupleDimensionality hierarchiesD;

        protected final @Nullable OlapTupleFilter tupleFilter;

        public MyTransform(IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, Set<OlapHierarchy> hierarchies, @Nullable OlapTupleFilter tupleFilter)
        {
            this.errContext = errContext;
            this.cache = cache;

            this.hierarchies = hierarchies;
            this.tupleFilter = tupleFilter;

            // Each hierarchy sets the bit at its dimensionality index, so hierarchies with indices
            // 0 and 3 give a dimensionality with bits 0 and 3 set.
            OlapBitSet set = new OlapBitSet();

            for (OlapHierarchy hierarchy : hierarchies) {
                set.set(hierarchy.getTupleDimensionalityIndex());
            }

            this.hierarchiesD = new OlapTupleDimensionality(set);
        }

        /**
         * True because the output tuples can have a different dimensionality from the input
         * tuples.
         */
        @Override
        public boolean isTransformingDimensionality()
        {
            return true;
        }

        /**
         * A null from transformTuple means the tuple could not be transformed and is routed to
         * onError. A KO tuple becomes null, and any other result is returned as is.
         */
        @Override
        public OlapTuple transform(OlapTuple tuple)
        {
            OlapTuple ret = transformTuple(tuple);

            if (ret != null) {
                if (ret.isKO()) {
                    return null;
                }

                return ret;
            }

            return onError(tuple);
        }

        protected abstract OlapTuple transformTuple(OlapTuple tuple);

        /**
         * Builds the message from the hierarchies that CdCollections.complement yields for the
         * tuple's hierarchies against the requested ones, formatted like [h1, h2]. It then raises
         * EXTRACT_MISSING_HIERARCHY through the enclosing function, using the snapshotted context.
         */
        protected OlapTuple onError(OlapTuple tuple)
        {
            List<OlapHierarchy> set = new ArrayList<>();

            CdCollections.complement(tuple.getTupleHierarchies(), hierarchies, set);

            String missingText = Arrays.toString(set.toArray());

            return (OlapTuple) OlapBaseTupleTransformFunction.this.onFunctionError(errContext, OlapErrorCode.EXTRACT_MISSING_HIERARCHY, missingText);
        }
    }
}
