/*
 * Turns the query axes into an iterator over combinations of axis tuples, one combination per
 * cell. Without NON EMPTY every axis is materialized into a list. With NON EMPTY, an axis is
 * materialized only if it is fast non-empty, has no NON EMPTY of its own, or its estimated size
 * fits the caching buffer limit; the rest stay lazy iterators. All-list results go through
 * setupCellTupleCombinationIterator, while a mix of lists and lazy iterators is combined with a
 * position list mapping each iterator back to its axis index.
 */
package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.collection.olapiterator.OlapCombinationIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.collection.olapiterator.cache.OlapCachingIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellDiagonalIterator;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

public class OlapCellProcessor extends IOlapCellProcessor {

    protected OlapCellProcessor(OlapSelectStatementExecutionContext context, boolean isEvalOrdinalOnly, OlapCellAxis[] axes, boolean hasNonEmpty) {
        super(context, isEvalOrdinalOnly, axes, hasNonEmpty);
    }

    @Override
    public IOlapCombinationIterator<OlapTuple> process(final IOlapEvalResult result) {
        if (!hasNonEmpty) {
            return processWithoutNonEmpty();
        }

        return processWithNonEmpty();
    }
    
    private IOlapCombinationIterator<OlapTuple> processWithoutNonEmpty() {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing started");
        final List<OlapTuple>[] materializedAxes = new List[axes.length];

        for (int ii = 0; ii < axes.length; ii++) {
            final OlapCellAxis axis = axes[ii];
            // Every axis is materialized eagerly, so the combination iterator works only on
            // in-memory lists; hasNonEmpty is false on this path.
            materializedAxes[ii] = axis.materialize(context, hasNonEmpty, isEvalOrdinalOnly, null);
        }
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing completed");
        return setupCellTupleCombinationIterator(materializedAxes);
    }
    
    private IOlapCombinationIterator<OlapTuple> processWithNonEmpty() {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY started");
        final List<OlapTuple>[] materializedAxes = new List[axes.length];
        int materializedAxisCount = 0;
        for (int ii = 0; ii < axes.length; ii++) {
            final OlapCellAxis axis = axes[ii];
            // Fast non-empty axes and axes without NON EMPTY are materialized right away.
            if (axis.isFastNonEmpty() || !axis.hasNonEmpty()) {
                materializedAxes[ii] = axis.materialize(context, hasNonEmpty, isEvalOrdinalOnly, null);
                materializedAxisCount++;
            } else {
                // Other axes are decided by estimated size, where -1 means no estimate and keeps
                // the axis lazy; e.g. with a buffer limit of 1000, an estimate of 250 is
                // materialized and 5000 leaves a null entry.
                final double tupleCount = axis.fastEstimatedSize();
                final int maxSize = context.getRequestProperties().getMaxBufferSizeForCachingIterator();
                if ((tupleCount != -1) && (tupleCount <= maxSize)) {
                    materializedAxes[ii] = axis.materialize(context, hasNonEmpty, isEvalOrdinalOnly, null);
                    materializedAxisCount++;
                }
            }
        }
        // Only when no axis was left null can the all-lists path be reused.
        if (materializedAxisCount == materializedAxes.length) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY completed");
            return setupCellTupleCombinationIterator(materializedAxes);
        }
        //some axes left.. eval-lazily
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY still requires lazy evaluation");
        final List<OlapIterator<OlapTuple>> iterators = new ArrayList<>();
        final List<Integer> iteratorsPOS = new ArrayList<>();
        // First pass adds lazy axes whose tuples are worth caching: the first one as a plain
        // iterator, each later one as an OlapCachingIterator over a fresh instance from
        // newInstance().
        for (int ii = 0; ii < axes.length; ii++) {
            final OlapCellAxis axis = axes[ii];
            final List<OlapTuple> materializedAxis = materializedAxes[ii];
            if ((materializedAxis == null) && !axis.isCacheUseless()) {
                if (iterators.isEmpty()) {
                    iterators.add(axis.tuples(context, hasNonEmpty, isEvalOrdinalOnly, null));
                    iteratorsPOS.add(ii);
                } else {
                    iterators.add(new OlapCachingIterator<>(axis.tuples(context, hasNonEmpty, isEvalOrdinalOnly, null).newInstance()));
                    iteratorsPOS.add(ii);
                }
            }
        }
        // Second pass appends materialized axes as list iterators and cache-useless lazy axes as
        // plain iterators; iteratorsPOS keeps each entry's original axis index, because list order
        // no longer matches axis order.
        for (int ii = 0; ii < axes.length; ii++) {
            final OlapCellAxis axis = axes[ii];
            final List<OlapTuple> materializedAxis = materializedAxes[ii];
            if (materializedAxis != null) {
                iterators.add(OlapIteratorFactory.instance(materializedAxis));
                iteratorsPOS.add(ii);
            } else if (axis.isCacheUseless()) {
                iterators.add(axis.tuples(context, hasNonEmpty, isEvalOrdinalOnly, null));
                iteratorsPOS.add(ii);
            }
        }
        // Each axis falls into exactly one of the three cases above, so the counts must match.
        if (iterators.size() != axes.length) {
            throw new RuntimeException("internal error: inconsistent axis count");
        }
        return new OlapCombinationIterator<>(OlapTuple.class, iterators, iteratorsPOS);
    }
    
    private IOlapCombinationIterator<OlapTuple> setupCellTupleCombinationIterator(final List<OlapTuple>[] materializedAxes) {
        // Two non-empty axes use the diagonal iterator over both lists; an empty axis or any other
        // axis count falls back to a plain combination iterator built in axis order with no
        // position list.
        if (materializedAxes.length == 2 && !materializedAxes[0].isEmpty() && !materializedAxes[1].isEmpty()) {
            return new OlapFactsCellDiagonalIterator<>(OlapTuple.class, materializedAxes[0], materializedAxes[1]);
        } else {
            final List<OlapIterator<OlapTuple>> iterators = new ArrayList<>();
            for (int axis = 0; axis < materializedAxes.length; axis++) {
                iterators.add(OlapIteratorFactory.instance(materializedAxes[axis]));
            }
            return new OlapCombinationIterator<>(OlapTuple.class, iterators, null);
        }
    }
}
