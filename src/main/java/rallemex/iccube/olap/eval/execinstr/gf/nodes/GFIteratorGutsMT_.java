/*
 * Filters the tuples of a set on a fixed thread pool and hands the accepted ones to the consumer
 * one at a time, in set order. Each round started by doSafeNext submits a reader task. The reader
 * pulls up to prefetchMaxCount tuples from setIterator, cuts them into batches of batchSize, and
 * submits each batch as a task that keeps the tuples isAcceptingMT accepts, followed by an end
 * task that records the batch count. The round's Prefetch gathers finished batches from a queue,
 * restores their index order and yields their tuples. Once a round is drained, the next one
 * resumes at the saved tuple ordinal.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaListener;
import rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaExecutionContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.jetbrains.annotations.Nullable;

public class GFIteratorGutsMT_ extends GFIteratorGuts {
    // does nothing
    private static final GFApplyLambdaCallback CALLBACK_NOP = new GFApplyLambdaCallback(null, null, null, null) {
        // The callback given to pContext reports PARALLEL mode; accepted tuples are gathered by
        // the batch tasks through isAcceptingMT rather than through it.
        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            return OlapSetFactory.empty();
        }
    };

    /**
     * Upper bound on tuples the reader pulls from setIterator in one round; with 250 here and
     * batchSize 100, a round yields batches of 100, 100 and 50.
     */
    private final int prefetchMaxCount;
    /**
     * Size of the fixed pool; the reader of a round occupies one thread while batch tasks run on
     * the others.
     */
    private final int threadCount;
    private final int batchSize;

    private final ExecutorService pool;
    private final GFParallelLambdaContext pContext;
    /**
     * Set once setIterator is exhausted, cancelling has begun or shutdown happened; prefetch()
     * then starts no further round.
     */
    private boolean setIteratorDone;
    /**
     * Count of tuples read from setIterator in all finished rounds; the next round numbers its
     * tuples from here, so ordinals stay 1-based across rounds.
     */
    private int setIteratorTupleOrdinal;
    /**
     * The round in flight, null between rounds; volatile because the reader task and shutdownNow
     * read it on other threads.
     */
    private @Nullable volatile Prefetch prefetch;
    /**
     * Set only by shutdownNow; the reader checks it for each tuple and stops submitting work.
     */
    private volatile boolean shutdown;

    public GFIteratorGutsMT_(
            GFContext contextForked,
            GFTupleEvaluator evaluator,
            GFNode debuggerNode,
            @Nullable GFApplyLambdaListener debugger,
            boolean nonEmptyFunction,
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args,
            GFNode setN,
            @Nullable GFNode lambdaN,
            OlapTupleSet set,
            OlapIterator<OlapTuple> setIterator,
            long setFastEstimatedSize,
            int limit,
            int prefetchMaxCount,
            int threadCount,
            int batchSize
    ) {
        super(contextForked,
                evaluator,
                debuggerNode,
                debugger,
                nonEmptyFunction,
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args,
                setN,
                lambdaN,
                set,
                setIterator,
                setFastEstimatedSize,
                limit);

        this.prefetchMaxCount = prefetchMaxCount;
        this.threadCount = threadCount;
        this.batchSize = batchSize;

        this.setIteratorDone = false;
        this.setIteratorTupleOrdinal = 0;
        this.prefetch = null;
        this.shutdown = false;

        // The controller is forked for parallel processing on the calling thread; each batch task
        // later installs pContext.fork() on its own thread.
        OlapMdxStatementExecutionContext statementContext = contextForked.getStatementExecutionContext();
        OlapSetEvaluationController controller = statementContext.getSetEvaluationController();
        OlapStack<OlapSetDeclaration> fork = controller.forkForParallelLambdaProcessing();

        this.pContext = new GFParallelLambdaContext(fork,
                contextForked,
                evaluator,
                null,
                threadCount,
                applyLambdaNode,
                set,
                setFastEstimatedSize,
                CALLBACK_NOP
        );
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, which the cast below relies
        // on; all threads are started up front.
        this.pool = Executors.newFixedThreadPool(this.threadCount);
        try {
            ((ThreadPoolExecutor) pool).prestartAllCoreThreads();

        } finally {
            // Registered in finally so the housekeeper can stop the pool even if starting the
            // threads throws.
            statementContext.registerHousekeeper(this::shutdownNow);
        }
    }

    /**
     * Idempotent through the shutdown flag; the pool's running tasks are interrupted and queued
     * ones dropped, so batches of the current round may never arrive.
     */
    private void shutdownNow() {
        if (shutdown) {
            return;
        }

        shutdown = true;

        OlapLoggers.MDX_EVALUATION.debug(
                "[mdx] %s parallel iterator housekeeping".formatted(pContext.getFunctionName())
        );

        pool.shutdownNow();

        // The reader of a round in flight stops and its queued batches are dropped, so the round
        // is ended here for a consumer still waiting on it.
        Prefetch current = prefetch;
        if (current != null) {
            // A batch count of 0 makes retrieveBatch return null for any index not already moved
            // into executedBatches, and setIterationDone true stops later rounds.
            current.onBatchExecutedDone(0, setIteratorTupleOrdinal, true);
        }
    }

    @Override
    protected void onSafeNextCompleted() {
        OlapLoggers.MDX_EVALUATION.debug(
                "[mdx] %s parallel iterator on-safe-next completed".formatted(pContext.getFunctionName())
        );
        // Safe to call more than once: a later call from the housekeeper returns at once.
        shutdownNow();
    }

    @Override
    protected @Nullable OlapTuple doSafeNext() {
        while (true) {
            // prefetch?
            if (prefetch == null) {
                // yes
                prefetch();
                if (prefetch == null) {
                    // done
                    shutdownNow();
                    return null;
                }
            }

            // Spins until a tuple of the round is available or the round is drained; throws the
            // round's failure when it needs the next batch.
            OlapTuple tuple = prefetch.removeFirst();
            if (tuple != null) {
                return tuple;
            }

            // all done?
            if (prefetch.batchCount == -1) {
                // wrong
                throw new RuntimeException("internal error : unexpected prefetch.batchCount " + prefetch.batchCount);
            }

            // check with main set iterator
            setIteratorTupleOrdinal = prefetch.iTupleOrdinal;
            // removeFirst returns null only once batchCount is known, so the round is over and its
            // ordinal and exhaustion flag seed the next round; if the reader stopped at
            // prefetchMaxCount, setIterationDone is false and another round follows.
            setIteratorDone = prefetch.setIterationDone;
            prefetch = null;
            // Cancelling noticed after a round ends stops iteration; the next pass returns null
            // through prefetch().
            if (pContext.isCancelling()) {
                // cancelling
                prefetch = null;
                setIteratorDone = true;
            }
        }
    }

    private void prefetch() {
        // Any of these ends iteration for good, and doSafeNext then returns null.
        if (pContext.isCancelling() || setIteratorDone || shutdown) {
            // done
            prefetch = null;
            setIteratorDone = true;
            return;
        }

        if (prefetch != null) {
            throw new RuntimeException("internal error : unexpected prefetch");
        }

        prefetch = new Prefetch();
        pool.submit(() -> {
            try {
                int prefetchedCount = 0;
                int batchCount = 0;
                int iTupleOrdinal = setIteratorTupleOrdinal;
                Batch batch = new Batch(batchCount, iTupleOrdinal);
                OlapTuple iTuple;
                // setIterator is used only by this reader while a round is in flight, because the
                // next round starts only after this one ends.
                while (( iTuple = setIterator.next()) != null) {
                    if (shutdown) {
                        return;
                    }

                    // Ordinals count tuples read, not tuples accepted; a batch starting at ordinal
                    // 100 numbers its tuples 101, 102 and so on.
                    iTupleOrdinal++;
                    batch.tuples.add(iTuple);

                    if (batch.tuples.size() >= batchSize) {
                        // A full batch is handed off at once, so filtering overlaps with reading;
                        // batchCount doubles as the index of the next batch.
                        pool.submit(new PrefetchBatchTask(pContext, prefetch, batch, this));
                        batchCount++;
                        batch = new Batch(batchCount, iTupleOrdinal);
                    }

                    prefetchedCount++;

                    // Checked after the tuple is added, so a round reads exactly prefetchMaxCount
                    // tuples unless the set runs out first.
                    if (prefetchedCount >= prefetchMaxCount) {
                        break;
                    }
                }

                if (shutdown) {
                    return;
                }

                // The partial last batch; nothing is submitted when the tuple count is an exact
                // multiple of batchSize.
                if (!batch.tuples.isEmpty()) {
                    pool.submit(new PrefetchBatchTask(pContext, prefetch, batch, this));
                    batchCount++;
                }

                // iTuple is null only if setIterator ran out, not after the prefetchMaxCount
                // break; with exactly 250 tuples left, batchSize 100 and prefetchMaxCount 250,
                // this sends batchCount 3 and false, and the next round reads null at once and
                // ends with 0 batches and true.
                pool.submit(new PrefetchDoneTask(pContext, prefetch, batchCount, iTupleOrdinal, iTuple == null));
            } catch (RuntimeException ex) {
                // Kept for the consumer, which throws it instead of waiting for the round's end.
                prefetch.failure = ex;
            }
        });
    }

    /**
     * State of one round: pool threads add finished batches to the queue, while only the consumer
     * thread moves them into executedBatches and reads tuples in index order.
     */
    static class Prefetch {
        private final BlockingQueue<BatchExecuted> queue = new LinkedBlockingQueue<>();
        /**
         * Batches finish out of order on the pool, and ordering by index restores set order;
         * indexes are unique within a round, so the comparator drops nothing.
         */
        private final SortedSet<BatchExecuted> executedBatches = new TreeSet<>(Comparator.comparingInt((BatchExecuted o) -> o.index));
        private @Nullable BatchExecuted currentBatch;
        /**
         * -1 until the round's end is recorded; after that, indexes at or above it lie past the
         * end.
         */
        volatile int batchCount = -1;
        volatile int iTupleOrdinal = -1;
        volatile boolean setIterationDone = false;
        /**
         * A failure of the round's reader or of one of its batches, thrown to the consumer.
         */
        volatile @Nullable RuntimeException failure;

        /**
         * Skips batches whose tuples were all rejected by moving on to the next index.
         */
        @Nullable OlapTuple removeFirst() {
            do {
                if (currentBatch != null) {
                    OlapTuple tuple = currentBatch.removeFirst();
                    if (tuple != null) {
                        return tuple;
                    }
                }

                int requiredBatchIndex = currentBatch == null ? 0 : currentBatch.index + 1;
                currentBatch = retrieveBatch(requiredBatchIndex);

                // batches are waited here
            } while (currentBatch != null);

            // all done
            return null;
        }

        /**
         * Spins until the batch with the given index arrives, or returns null once batchCount is
         * known and the index is past the end; throws the round's failure once there is one.
         */
        @Nullable BatchExecuted retrieveBatch(int batchIndex) {
            while (true) {
                if (failure != null) {
                    throw failure;
                }

                // by chance we already have it?
                if (!executedBatches.isEmpty()) {
                    // The end marker has index Integer.MAX_VALUE, so it sorts last and is never
                    // the requested batch.
                    BatchExecuted e = executedBatches.getFirst();
                    if (e.index == batchIndex) {
                        executedBatches.removeFirst();
                        return e;
                    }
                }

                // all done?
                if (batchCount != -1 && batchIndex >= batchCount) {
                    // yep
                    return null;
                }

                // wait for next batch to come
                // move executed batches into the sorted set
                queue.drainTo(executedBatches);
            }
        }

        void onBatchExecuted(BatchExecuted batch) {
            queue.add(batch);
        }

        /**
         * Written before the end marker is queued, so the consumer sees batchCount once it has
         * drained that marker. batchCount is written last: the consumer ends the round as soon as
         * it sees it, and then reads the other two.
         */
        void onBatchExecutedDone(int batchCount, int iTupleOrdinal, boolean setIterationDone) {
            this.iTupleOrdinal = iTupleOrdinal;
            this.setIterationDone = setIterationDone;
            this.batchCount = batchCount;
        }
    }

    /**
     * Filters one batch on a pool thread and queues the result into the Prefetch captured when the
     * task was submitted.
     */
    static class PrefetchBatchTask implements Runnable {
        private final GFParallelLambdaContext pContext;
        private final Prefetch prefetch;
        private final Batch batch;
        private final GFIteratorGutsMT_ acceptor;

        public PrefetchBatchTask(
                GFParallelLambdaContext pContext,
                Prefetch prefetch,
                Batch batch,
                GFIteratorGutsMT_ acceptor
        ) {
            this.pContext = pContext;
            this.prefetch = prefetch;
            this.batch = batch;
            this.acceptor = acceptor;
        }

        /**
         * The result is queued in finally even on failure, with an empty deque, so the consumer
         * never waits forever on a missing index; the failure is kept first, so the consumer
         * throws it rather than take the batch as empty.
         */
        @Override
        public void run() {
            // fork, acquire eContext, set per thread context, batch.evaluate
            Deque<OlapTuple> executed = null;

            try {
                OlapMdxStatementExecutionContext statementContext = pContext.getStatementExecutionContext();
                OlapSetEvaluationController controller = statementContext.getSetEvaluationController();

                try {
                    // Per-thread controller state is set up before the batch is evaluated and
                    // cleared afterwards, even on failure.
                    controller.initForParallelLambdaProcessing(pContext.fork());
                    executed = safeExecute(pContext, batch);

                } finally {
                    controller.clear();
                }

            } catch (RuntimeException ex) {
                prefetch.failure = ex;
            } finally {
                prefetch.onBatchExecuted(new BatchExecuted(
                    batch.index,
                    batch.tuplesOrdinal,
                    executed != null ? executed : new ArrayDeque<>()
                ));
            }
        }

        private Deque<OlapTuple> safeExecute(GFParallelLambdaContext pContext, Batch batch) {
            // Borrowed for the whole batch and returned in finally, even when a tuple's evaluation
            // throws.
            GFParallelLambdaExecutionContext eContext = pContext.borrowExecutionContext();

            try {
                List<OlapTuple> tuples = batch.tuples;
                int tuplesOrdinal = batch.tuplesOrdinal;
                GFContext context = eContext.getContext();
                GFLambdaTupleEvaluator lambdaTupleEvaluator = eContext.getLambdaTupleEvaluator();
                GFMiniTupleEvaluator miniTupleEvaluator = eContext.getMiniTupleEvaluator();
                Deque<OlapTuple> prefetch = new ArrayDeque<>();

                for (int tt = 0; tt < tuples.size(); tt++) {
                    OlapTuple tuple = tuples.get(tt);
                    // 1-based ordinal within the whole set: batch ordinal 200 and tt 0 give 201,
                    // the same count the single-thread iterator uses.
                    int tupleOrdinal = tuplesOrdinal + tt + 1;

                    if (acceptor.isAcceptingMT(context, miniTupleEvaluator, lambdaTupleEvaluator, tupleOrdinal, tuple)) {
                        prefetch.add(tuple);
                    }
                }

                return prefetch;

            } finally {
                pContext.returnExecutionContext(eContext);
            }
        }
    }

    /**
     * Ends a round by recording batch count, tuple ordinal and exhaustion, then queuing a marker
     * batch.
     */
    static class PrefetchDoneTask implements Runnable {
        private final GFParallelLambdaContext pContext;
        private final Prefetch prefetch;
        private final int batchCount;
        private final int iTupleOrdinal;
        private final boolean setIterationDone;

        public PrefetchDoneTask(
                GFParallelLambdaContext pContext,
                Prefetch prefetch,
                int batchCount,
                int iTupleOrdinal,
                boolean setIterationDone
        ) {
            this.pContext = pContext;
            this.prefetch = prefetch;
            this.batchCount = batchCount;
            this.iTupleOrdinal = iTupleOrdinal;
            this.setIterationDone = setIterationDone;
        }

        @Override
        public void run() {
            prefetch.onBatchExecutedDone(batchCount, iTupleOrdinal, setIterationDone);
            // The marker carries no tuples; it only feeds the drain loop, and retrieveBatch
            // returns null before ever asking for its index.
            prefetch.onBatchExecuted(new BatchExecuted(
                    Integer.MAX_VALUE,
                    -1,
                    null
            ));
        }
    }

    static class Batch {
        final int index;
        /**
         * Count of tuples read before this batch, so its first tuple has ordinal tuplesOrdinal +
         * 1.
         */
        final int tuplesOrdinal;
        final List<OlapTuple> tuples = new ArrayList<>();

        Batch(int index, int tuplesOrdinal) {
            this.index = index;
            this.tuplesOrdinal = tuplesOrdinal;
        }

        @Override
        public String toString() {
            return "%d ordinal:%d tuples:%d".formatted(index, tuplesOrdinal, tuples.size());
        }
    }

    static class BatchExecuted {
        final int index;
        final int tuplesOrdinal;
        final Deque<OlapTuple> tuples;

        BatchExecuted(int index, int tuplesOrdinal, Deque<OlapTuple> tuples) {
            this.index = index;
            this.tuplesOrdinal = tuplesOrdinal;
            this.tuples = tuples;
        }

        /**
         * Returns null once the batch is used up, letting Prefetch.removeFirst move on to the next
         * index.
         */
        @Nullable OlapTuple removeFirst() {
            if (tuples.isEmpty()) {
                return null;
            }
            return tuples.removeFirst();
        }

        @Override
        public String toString() {
            return "%d ordinal:%d tuples:%d".formatted(index, tuplesOrdinal, tuples.size());
        }
    }
}
