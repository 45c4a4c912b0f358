/*
 * Hands out evaluation tasks, each covering one consecutive batch of tuples from the context's
 * iterated set, so a parallel lambda can be evaluated batch by batch. init opens and rewinds the
 * set's iterator, restarts the 1-based tuple ordinal and clears the done flag, so it must run
 * before the first nextTask call. Each nextTask call reads up to batchSize tuples and wraps them
 * in a GFParallelLambdaTask, together with the ordinal of the batch's first tuple. Once the set is
 * exhausted, or the context reports a stop ordinal other than -1, the factory marks itself done
 * and returns null from then on.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.iccube.collection.IOlapIterator;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFParallelLambdaTaskFactory extends OlapFactsCellEvaluationTaskFactory {
    private final GFParallelLambdaContext context;
    private final long batchSize;
    private IOlapIterator<? extends OlapTuple> tuples;
    /**
     * 1-based ordinal of the next tuple to be read from the iterator; it is advanced for every
     * tuple read.
     */
    private int iTupleOrdinal;
    private boolean done;


    public GFParallelLambdaTaskFactory(GFParallelLambdaContext context) {
        super(context.getStatementExecutionContext());
        this.context = context;
        this.batchSize = context.getBatchSize();
    }


    @Override
    public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
        return OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;
    }

    @Override
    public void init() {
        super.init();

        if (OlapLoggers.MDX_EVALUATION_LAMBDA.isDebugEnabled()) {
            OlapLoggers.MDX_EVALUATION_LAMBDA.debug("[mdx] parallel lambda [" + context.getFunctionName()
                    + "] processing started [batch:" + this.batchSize
                    + "] request : " + context.getStatementExecutionContext().getRequestContext().getRequestId().getClientUUID() + " "
                    + context.getStatementExecutionContext().getRequestContext().getRequestId().getRequestType() + " "
                    + context.getStatementExecutionContext().getRequestContext().getRequestId().getId());
        }

        OlapTupleSet set = this.context.getIteratedSet();
        this.tuples = set.getIterator(false);

        // Rewinding and restarting the count at 1 makes the first batch start at ordinal 1.
        this.tuples.reset();
        this.iTupleOrdinal = 1;
        this.done = false;
    }

    @Override
    protected @Nullable IOlapFactsCellEvaluationTask nextTask() {
        if (this.done) {
            return null;
        }

        // Example with batchSize 100 and 250 tuples: the batches start at ordinals 1, 101 and 201
        // and hold 100, 100 and 50 tuples; the fourth call reads nothing. The size check runs
        // after the add, so a batchSize of 0 or less still gives one tuple per batch.
        List<OlapTuple> buffer = new ArrayList<>();
        int bufferOrdinal = this.iTupleOrdinal;
        OlapTuple iTuple;
        while ((iTuple = this.tuples.next()) != null) {
            this.iTupleOrdinal++;
            buffer.add(iTuple);
            if (buffer.size() >= this.batchSize) {
                break;
            }
        }

        // When a stop ordinal is set, tuples already buffered are dropped and no further task is
        // created.
        if (!buffer.isEmpty() && this.context.stopIterationOrdinal() == -1) {
            return new GFParallelLambdaTask(context, buffer, bufferOrdinal);
        }

        if (OlapLoggers.MDX_EVALUATION_LAMBDA.isDebugEnabled()) {
            // The logged count is every tuple read, including any dropped by a stop.
            OlapLoggers.MDX_EVALUATION_LAMBDA.debug("[mdx] parallel lambda processing set iteration done ( " + (this.iTupleOrdinal - 1) + " )");
        }

        // Later calls return at once instead of reading the iterator again.
        this.done = true;
        return null;
    }

    @Override
    public void done() {
        super.done();
    }
}
