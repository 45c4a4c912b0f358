/*
 * Coordinates evaluation of declared sets across threads. A caller asks getEvaluationToken:
 * AVAILABLE carries a stored result, EVALUATING means another caller has claimed the set, and
 * EVALUATE means this caller now holds the claim and must run evaluate or onEvaluationInterrupted.
 * Either of those releases the claim and wakes all waiters. Lookup and computation follow one of
 * four routes chosen by the set's flags: statement dynamic store, statement static store, session
 * context, or the request's cache manager.
 */
package rallemex.iccube.olap.eval.select.context.sets;

import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

public class OlapSetEvaluationController {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled with signalAll whenever a claim is released, whether evaluation succeeded, failed
     * or was interrupted.
     */
    private final Condition evaluating = lock.newCondition();

    /**
     * Per-thread stacks of sets under evaluation plus the claimed sets; it has no locking of its
     * own, so every access in this class takes lock first.
     */
    private final OlapSetEvaluationGraph evaluations = new OlapSetEvaluationGraph();

    public void clear() {
        lock.lock();
        try {
            evaluations.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies the calling thread's stack so that a parallel worker can start from it through
     * initForParallelLambdaProcessing, keeping the chain of enclosing sets visible to cycle
     * checks.
     */
    public OlapStack<OlapSetDeclaration> forkForParallelLambdaProcessing() {
        lock.lock();
        try {
            return evaluations.forkForParallelLambdaProcessing();
        } finally {
            lock.unlock();
        }
    }

    public void initForParallelLambdaProcessing(OlapStack<OlapSetDeclaration> from) {
        lock.lock();
        try {
            evaluations.initForParallelLambdaProcessing(from);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Enters the set on the current thread's stack; throws the infinite-loop error when a cycle is
     * found, with the stack left as it was.
     */
    public void push(OlapEvaluationContext eContext, OlapSetDeclaration set) {
        lock.lock();
        try {
            evaluations.push(eContext, set);
        } finally {
            lock.unlock();
        }
    }

    public void pop(OlapSetDeclaration set) {
        lock.lock();
        try {
            evaluations.pop(set);
        } finally {
            lock.unlock();
        }
    }

    public OlapSetEvaluationToken getEvaluationToken(OlapEvaluationContext eContext, OlapSetDeclaration set) {
        lock.lock();
        try {
            return doGetEvaluationToken(eContext, set);
        } finally {
            lock.unlock();
        }
    }

    private OlapSetEvaluationToken doGetEvaluationToken(OlapEvaluationContext eContext, OlapSetDeclaration set) {
        OlapSetEvaluation evaluation = getEvaluation(eContext, set);

        if (evaluation != null) {
            return new OlapSetEvaluationToken(OlapSetEvaluationTokenKind.AVAILABLE, evaluation);
        }

        // Claimed by another caller that has not released it yet, so this caller should wait
        // instead of computing the set a second time.
        if (evaluations.isEvaluating(set)) {
            return new OlapSetEvaluationToken(OlapSetEvaluationTokenKind.EVALUATING);

        }

        // Claimed under the lock, so among concurrent callers only the first to reach this line
        // gets EVALUATE; the claim lasts until evaluate or onEvaluationInterrupted removes it.
        evaluations.addEvaluating(set);

        return new OlapSetEvaluationToken(OlapSetEvaluationTokenKind.EVALUATE);

    }

    /**
     * The order of tests sets precedence: a dynamic set goes to the statement's dynamic store even
     * if it is also for-select or session scoped, and a set with none of the three flags goes to
     * the cache manager. It returns null while no result is stored. It takes no lock itself;
     * doGetEvaluationToken calls it under the lock.
     */
    @Nullable
    public OlapSetEvaluation getEvaluation(OlapEvaluationContext eContext, OlapSetDeclaration set)  {
        if (set.isDynamicEvaluation()) {
            OlapSetEvaluation eval = statementContext(eContext).getEvaluatedDynamicSetDeclaration(eContext, set);
            return eval;
        }

        if (set.isForSelect()) {
            OlapSetEvaluation eval = statementContext(eContext).getEvaluatedStaticSetDeclaration(eContext, set);
            return eval;
        }

        if (set.isSessionScoped()) {
            OlapSetEvaluation eval = sessionContext(eContext).getEvaluatedStaticSetDeclaration(eContext, set);
            return eval;
        }

        OlapSetEvaluation eval = cacheManager(eContext).getEvaluatedStaticSetDeclaration(eContext, set);
        return eval;
    }

    /**
     * Computes the set without holding the lock, so other threads can request tokens or wait
     * meanwhile. After success or a runtime exception the claim is removed and all waiters are
     * woken. removeEvaluating throws for an unclaimed set, so this is meant to follow an EVALUATE
     * token.
     */
    public OlapSetEvaluation evaluate(OlapEvaluationContext eContext, OlapSetDeclaration set) {
        OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] evaluating set [" + set.getQualifiedSetName() + "]");

        try {
            OlapSetEvaluation eval = doEvaluate(eContext, set);

            lock.lock();
            try {
                evaluations.removeEvaluating(set);
                evaluating.signalAll();
            } finally {
                lock.unlock();
            }

            return eval;
        } catch (RuntimeException ex) {
            OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] evaluating set [" + set.getQualifiedSetName() + "] unexpected exception");

            lock.lock();
            try {
                evaluations.removeEvaluating(set);
                evaluating.signalAll();
            } finally {
                lock.unlock();
            }

            throw ex;
        } finally {
            OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] evaluating set [" + set.getQualifiedSetName() + "] done");
        }
    }

    /**
     * Same routing and precedence as getEvaluation, so the result lands in the store that the
     * lookup later reads.
     */
    private OlapSetEvaluation doEvaluate(OlapEvaluationContext eContext, OlapSetDeclaration set) {
        if (set.isDynamicEvaluation()) {
            OlapSetEvaluation eval = statementContext(eContext).evaluateDynamicSetDeclaration(eContext, set);
            return eval;
        }

        if (set.isForSelect()) {
            OlapSetEvaluation eval = statementContext(eContext).evaluateStaticSetDeclaration(eContext, set);
            return eval;
        }

        if (set.isSessionScoped()) {
            OlapSetEvaluation eval = sessionContext(eContext).evaluateStaticSetDeclaration(eContext, set);
            return eval;
        }

        OlapSetEvaluation eval = cacheManager(eContext).evaluateStaticSetDeclaration(eContext, set);
        return eval;
    }

    public void await(OlapEvaluationContext eContext, OlapSetDeclaration set) throws InterruptedException {
        OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] waiting for set [" + set.getQualifiedSetName() + "]");

        try {
            lock.lock();
            try {
                // Waits at most once and only if the set is still claimed; signalAll fires when
                // any set is released, so returning does not prove this set is done and the caller
                // must check again. InterruptedException propagates.
                if (evaluations.isEvaluating(set)) {
                    evaluating.await();
                }
            } finally {
                lock.unlock();
            }
        } finally {
            OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] waiting for set [" + set.getQualifiedSetName() + "] done");
        }
    }

    /**
     * Releases the claim and wakes all waiters, as the end of evaluate does, for an evaluation
     * that did not run to completion.
     */
    public void onEvaluationInterrupted(OlapSetDeclaration set, RuntimeException error) {
        lock.lock();
        try {
            evaluations.removeEvaluating(set);
            evaluating.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private OlapMdxStatementExecutionContext statementContext(OlapEvaluationContext eContext) {
        return eContext.getStatementExecutionContext();
    }

    private OlapEngineSessionContext sessionContext(OlapEvaluationContext eContext) {
        OlapMdxStatementExecutionContext statementContext = statementContext(eContext);

        OlapEngineRequestContext requestContext = statementContext.getRequestContext();
        OlapEngineSessionContext sessionContext = requestContext.getSessionContext();

        return sessionContext;
    }

    private OlapCacheManager cacheManager(OlapEvaluationContext eContext) {
        OlapMdxStatementExecutionContext statementContext = statementContext(eContext);

        OlapEngineRequestContext requestContext = statementContext.getRequestContext();
        OlapCacheManager cacheManager = requestContext.getCacheManager();

        return cacheManager;
    }
}
