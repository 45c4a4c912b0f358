/*
 * Rewrites the distinct-transformable measure columns of a list of fact partitions, one measure at
 * a time. For each measure it feeds every partition's values into one N_DistinctCountUniques and
 * closes it with onDone. Each partition then transforms its column with those uniques, and the
 * size pairs they return are summed for the log. transformUniqueFacts is the per-column step: it
 * picks the narrowest width for the unique count, fills the new column and frees the column that
 * is no longer needed. Cancellation is checked at the start, before each measure and before each
 * partition.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.context.N_OlapContext;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class N_DistinctCountTransformer {
    public static void apply(N_OlapContext context, OlapFileCleaner fileCleaner, String owner, List<N_FactPage> partitions) {
        // If cancelling, it returns before any progress events or logging.
        if (context.isCancelling()) {
            return;
        }

        final long start = System.currentTimeMillis();

        Logger logger = context.loggers().builder();
        if (logger.isInfoEnabled()) {
            logger.info("[distinct-count] " + owner + " :: distinct-count processing started");
        }

        context.onProgressPhase("distinctCountStarted");
        context.onProgressEvent("distinctCountStarted");

        // The done events fire even when doApply stops early because of cancellation.
        doApply(context, fileCleaner, owner, partitions);

        context.onProgressPhase("distinctCountDone");
        context.onProgressEvent("distinctCountDone");

        if (logger.isInfoEnabled()) {
            logger.info("[distinct-count] " + owner + " :: distinct-count processing done [" + CdTimeUtils.formatMillisEx(start) + "]");
        }
    }

    private static void doApply(N_OlapContext context, OlapFileCleaner fileCleaner, String owner, List<N_FactPage> partitions) {
        if (partitions.isEmpty()) {
            return;
        }

        Logger logger = context.loggers().builder();
        // The first non-null partition supplies the measure indices and names used for all
        // partitions; if every partition is null, nothing is done.
        N_FactPage onePartition = CdCollections.firstNotNull(partitions);
        if (onePartition != null) {
            List<Integer> measures = onePartition.getDistinctTransformableColumns();
            for (Integer measureIdx : measures) {
                if (context.isCancelling()) {
                    return;
                }

                String measureName = onePartition.getMeasureName(measureIdx);

                long startMS = System.currentTimeMillis();
                if (logger.isInfoEnabled()) {
                    logger.info(String.format("[distinct-count] %s :: distinct-count processing measure [%s] started", owner, measureName));
                }

                // Sums the fst and snd values from each partition's distinctTransform, and logs
                // their ratio after the partitions are processed.
                CdPair<Long, Long> sizes = new CdPair<>(0L, 0L);
                N_DistinctCountUniques uniqueFacts = new N_DistinctCountUniques(logger, owner, measureName);

                // In the first pass every partition adds its values for this measure. A cancel
                // breaks this loop, but onDone and the second loop still run; the second loop
                // stops at its own check.
                for (N_FactPage partition : partitions) {
                    if (context.isCancelling()) {
                        break;
                    }

                    if (partition != null) {
                        partition.addAllDistincts(context, uniqueFacts, measureIdx);
                    }
                }

                // Called after all partitions have contributed, and before the transform pass
                // reads the uniques.
                uniqueFacts.onDone();

                if (logger.isInfoEnabled()) {
                    logger.info(String.format("[distinct-count] %s :: distinct-count processing measure [%s] distinct-values done [%s]", owner, measureName, CdTimeUtils.formatMillisEx(startMS)));
                }

                long distinctsDoneMS = System.currentTimeMillis();

                for (N_FactPage partition : partitions) {
                    if (context.isCancelling()) {
                        break;
                    }

                    if (partition != null) {
                        CdPair<Long, Long> optim = partition.distinctTransform(context, fileCleaner, uniqueFacts, measureIdx);

                        sizes.fst = sizes.fst + optim.fst;
                        sizes.snd = sizes.snd + optim.snd;
                    }
                }

                if (logger.isInfoEnabled()) {
                    logger.info(String.format("[distinct-count] %s :: distinct-count processing measure [%s] transform-values done [%s]", owner, measureName, CdTimeUtils.formatMillisEx(distinctsDoneMS)));

                    // The ratio is rounded up to one decimal: fst 251 and snd 100 give ceil(25.1)
                    // / 10 = 2.6, which %f logs as 2.600000.
                    double sizeOptim = Math.ceil(10d * sizes.fst / sizes.snd) / 10d;
                    logger.info(String.format("[distinct-count] %s :: distinct-count processing measure [%s] optim. done x%f [%s]", owner, measureName, sizeOptim, CdTimeUtils.formatMillisEx(startMS)));
                }
            }
        }
    }

    /**
     * Only transformation[0] is written, so the caller must pass an array with at least one slot;
     * it receives the chosen width.
     */
    public static OlapScalarEntityFactColumn transformUniqueFacts(N_OlapContext context, OlapFileCleaner fileCleaner, N_DistinctCountTransformKind[] transformation, OlapScalarEntityFactColumn from, N_DistinctCountUniques uniqueFacts) {
        long uniqueFactsCount = uniqueFacts.uniqueFactsCount();

        OlapScalarEntityFactColumn to = null;

        try {
            // Picks the narrowest width for the unique count. For example, 30000 uniques fit
            // Short.MAX_VALUE (32767) and give SHORT, while 40000 uniques give INTEGER. Anything
            // above Integer.MAX_VALUE gives LONG.
            if (uniqueFactsCount <= Short.MAX_VALUE) {
                to = from.createColumnForDistinctCountTransform(N_DistinctCountTransformKind.SHORT);
                transformation[0] = N_DistinctCountTransformKind.SHORT;
            } else if (uniqueFactsCount <= Integer.MAX_VALUE) {
                to = from.createColumnForDistinctCountTransform(N_DistinctCountTransformKind.INTEGER);
                transformation[0] = N_DistinctCountTransformKind.INTEGER;
            } else {
                to = from.createColumnForDistinctCountTransform(N_DistinctCountTransformKind.LONG);
                transformation[0] = N_DistinctCountTransformKind.LONG;
            }

            from.transformUniqueFacts(context, uniqueFacts, to);
            to.trimToSize();

            // The source column's resources are released only after the new column is filled and
            // trimmed. On a RuntimeException the new column, if created, is released instead, the
            // source is left as is and the exception is rethrown; transformation[0] may already be
            // set by then.
            from.cleanupResources(fileCleaner);
            return to;
        } catch (RuntimeException ex) {
            if (to != null) {
                to.cleanupResources(fileCleaner);
            }

            throw ex;
        }
    }
}
