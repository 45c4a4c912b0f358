/*
 * Lazily yields the tuples produced by applying a function, with an optional lambda node, over a
 * source set; the real work is done by a guts object built in reset. reset must run before
 * safeNext, and once safeNext has run, a further reset raises DUPLICATED_ITERATION. reset picks
 * single-threaded or multi-threaded guts from the debugger state, the context setting, the
 * processing mode and the available thread count. Size, dimensionality and calc-member queries go
 * to the source iterator. newInstance builds an independent copy on a freshly forked context with
 * a new source iterator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaListener;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxExtraExecutionLock;
import rallemex.iccube.olap.eval.select.context.OlapMdxExtraExecutorUsage;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFIterator extends OlapBaseIterator<OlapTuple> {
    /**
     * Forked context used by this iterator; newInstance forks it again, so copies do not share it.
     */
    private final GFContext contextForked;
    private final GFTupleEvaluator evaluator;
    private final GFNode debuggerNode;

    private final OlapFilterProcessingMode mode;
    private final GFApplyLambdaCallbackFactory callbackFactory;
    private final boolean nonEmptyFunction;
    private final boolean markedForValueEvaluation;

    private final OlapFunctionCallInstr functionCallInstr;
    private final OlapInstr[] functionCallArgInstrs;
    private final OlapFunction function;
    private final GFNode[] args;
    private final GFNode setN;
    @Nullable private final GFNode lambdaN;
    private final GFFunctionArgs funArgs;

    private final OlapTupleSet set;
    /**
     * Only logged and handed to the guts; size queries on this iterator ask setIterator instead.
     */
    private final long setFastEstimatedSize;

    private final int limit;
    /**
     * Not final because fastCrossjoinForNonEmptyProcessing may swap in an optimized source
     * iterator before reset.
     */
    private OlapIterator<OlapTuple> setIterator;
    /**
     * Becomes true on the first safeNext and from then on makes reset fail.
     */
    private boolean used;

    /**
     * Null until reset; safeNext fails with an internal error while it is null.
     */
    @Nullable private GFIteratorGuts guts;

    public GFIterator(
            final GFContext contextForked,
            final GFTupleEvaluator evaluator,
            final GFNode debuggerNode,

            final OlapFilterProcessingMode mode,
            final GFApplyLambdaCallbackFactory callbackFactory,
            final boolean nonEmptyFunction,
            final boolean markedForValueEvaluation,

            final OlapFunctionCallInstr functionCallInstr,
            final OlapInstr[] functionCallArgInstrs,
            final OlapFunction function,
            final GFNode[] args,
            final GFNode setN,
            @Nullable final GFNode lambdaN,
            final GFFunctionArgs funArgs,

            final OlapTupleSet set,
            final OlapIterator<OlapTuple> setIterator,
            final long setFastEstimatedSize,

            final int limit) {

        this.contextForked = contextForked;
        this.evaluator = evaluator;
        this.debuggerNode = debuggerNode;

        this.mode = mode;
        this.callbackFactory = callbackFactory;
        this.nonEmptyFunction = nonEmptyFunction;
        this.markedForValueEvaluation = markedForValueEvaluation;

        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
        this.setN = setN;
        this.lambdaN = lambdaN;
        this.funArgs = funArgs;

        this.set = set;
        this.setFastEstimatedSize = setFastEstimatedSize;

        this.limit = limit;
        this.setIterator = setIterator;

        this.used = false;
    }

    @Override public boolean isCacheUseless() {
        return false;
    }
    @Override public boolean isCrossjoin() {
        return false;
    }
    @Override public boolean isMembersCrossjoin() {
        // True when either the source iterator or the base class reports a members crossjoin.
        return setIterator.isMembersCrossjoin() || super.isMembersCrossjoin();
    }

    @Override @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return setIterator.getTupleDimensionality();
    }
    @Override public long fastEstimatedSize() {
        return setIterator.fastEstimatedSize();
    }

    @Override public boolean mightHaveCalcMember() {
        return setIterator.mightHaveCalcMember();
    }

    /**
     * Allowed only before reset: the guts capture setIterator when built, so a later swap would
     * not reach them. A null from the source means no optimization, and this iterator is left
     * unchanged; otherwise this iterator is returned with the optimized source in place.
     */
    @Override public OlapIterator<OlapTuple> fastCrossjoinForNonEmptyProcessing(final OlapFastCrossjoinContext crossjoinContext) {
        if (guts != null) {
            throw new RuntimeException("internal error : inconsistent usage of fastCrossjoinForNonEmptyProcessing in %s".formatted(function.getName()));
        }
        final OlapFastCrossjoinContext cContext = crossjoinContext.newInstanceForCrossjoinIterator();
        final OlapIterator<OlapTuple> optimized = setIterator.fastCrossjoinForNonEmptyProcessing(cContext);
        if (optimized == null) {
            return null;
        }
        setIterator = optimized;
        return this;
    }
    @Override @Nullable
    public List<OlapMember> tryExtractMeasures(final OlapHierarchy measureHierarchy) {
        return super.tryExtractMeasures(measureHierarchy);
    }

    @Override public List<List<OlapTuple>> asCrossjoinMaterializedTuples() {
        return OlapIterator.asCrossjoinMaterializedTuples(this);
    }

    @Override public OlapIterator<OlapTuple> newInstance() {
        return new GFIterator(contextForked.forkForParallelLambdaProcessing(), evaluator, debuggerNode, mode, callbackFactory, nonEmptyFunction, markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, setN, lambdaN, funArgs, set, setIterator.newInstance(), setFastEstimatedSize, limit);
    }
    @Override public void reset() {
        // A reset with no safeNext since then is accepted again and simply rebuilds the guts.
        if (used) {
            throw new OlapEvaluationException(functionCallInstr.getLocationRange(), OlapErrorCode.DUPLICATED_ITERATION, function.getName());
        }
        final GFApplyLambdaListener debugger = GFApplyLambdaListener.setup(contextForked);
        boolean parallel = false;
        int parallelTC = -1;
        // Parallel work is considered only with no debugger listener, lambda parallel processing
        // enabled, and ITERATOR mode.
        if (debugger == null && contextForked.isLambdaParallelProcessingEnabled(evaluator) && mode == OlapFilterProcessingMode.ITERATOR) {
            final OlapMdxStatementExecutionContext sContext = contextForked.getStatementExecutionContext();
            // A null lock leaves the iteration sequential. The lock is released in the finally
            // block right after the thread count is read, so it is held only for this decision.
            final OlapMdxExtraExecutionLock mtEvalLock = sContext.acquireMdxExtraExecutionLock(OlapMdxExtraExecutorUsage.ITERATOR);
            if (mtEvalLock != null) {
                try {
                    parallel = true;
                    parallelTC = mtEvalLock.getParallelExecutorX().threadCount();
                    // A thread count of zero or less falls back to the processor count. For
                    // example, 0 on a one-processor machine gives 1, which then fails the
                    // two-thread check below and stays sequential.
                    if (parallelTC <= 0) {
                        parallelTC = CdSystemUtils.availableProcessors();
                    }
                    // parallel processing requires at least two threads
                    if (parallelTC < 2) {
                        parallel = false;
                    }
                }
                finally {
                    sContext.releaseMdxExtraExecutionLock(mtEvalLock);
                }
            }
        }
        if (!parallel) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] %s() sequential iterator reset [size:%s] [limit:%s]".formatted(functionCallInstr.getFunctionName(), CdStringUtils.formatNice(setFastEstimatedSize), CdStringUtils.formatNice(limit)));
            // Only the sequential guts receive the debugger listener; the parallel branch is
            // reached only when it is null.
            this.guts = new GFIteratorGutsST(contextForked, evaluator, debuggerNode, debugger, nonEmptyFunction, markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, setN, lambdaN, set, setIterator, setFastEstimatedSize, limit);
        }
        else {
            // Fixed tuning: up to 8192 prefetched tuples, handed to worker threads in batches of
            // 32.
            final int prefetchMaxCount = 8 * 1024;
            final int batchSize = 32;
            OlapLoggers.MDX_EVALUATION.debug("[mdx] %s() parallel iterator (prefetch-size:%d, thread-count:%d, batch-size:%d) reset [size:%s] [limit:%s]".formatted(functionCallInstr.getFunctionName(), prefetchMaxCount, parallelTC, batchSize, CdStringUtils.formatNice(setFastEstimatedSize), CdStringUtils.formatNice(limit)));
            this.guts = new GFIteratorGutsMT(contextForked, evaluator, debuggerNode, null, nonEmptyFunction, markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, setN, lambdaN, set, setIterator, setFastEstimatedSize, limit, prefetchMaxCount, parallelTC, batchSize);
        }
    }
    @Override @Nullable
    protected OlapTuple safeNext() {
        // Set before the guts check, so even a call that fails here blocks later resets.
        used = true;
        if (guts == null) {
            throw new RuntimeException("internal error : iteration wo/ reset in %s".formatted(function.getName()));
        }
        return guts.safeNext();
    }
}
