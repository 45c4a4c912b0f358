/*
 * Tracks, per thread name, a stack of the sets that thread is evaluating, plus one shared
 * collection of sets claimed for evaluation. push adds a set to the current thread's stack and
 * then looks for a cycle. It first searches for the same set lower in that thread's stack, then,
 * when several threads have stacks, merges all stacks into a directed graph. A cycle gives an
 * evaluation holding an infinite-loop error, which push throws after popping the set again. There
 * is no synchronization here; the controller calls every method under its lock.
 */
package rallemex.iccube.olap.eval.select.context.sets;

import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.Nullable;

public class OlapSetEvaluationGraph {
    /**
     * Keyed by the current thread's name; an entry is created by the first push or by
     * initForParallelLambdaProcessing and removed only by clear from the same thread.
     */
    private final Map<String, OlapStack<OlapSetDeclaration>> evaluationThreads = new HashMap<>();
    /**
     * Claimed sets across all threads, independent of the stacks and changed only through
     * addEvaluating and removeEvaluating.
     */
    private final Set<OlapSetDeclaration> evaluating = new HashSet<>();

    public void clear() {
        String th = Thread.currentThread().getName();

        evaluationThreads.remove(th);
    }

    /**
     * Returns an empty stack when the current thread has none, otherwise a new stack set up from
     * the current one.
     */
    public OlapStack<OlapSetDeclaration> forkForParallelLambdaProcessing() {
        String th = Thread.currentThread().getName();

        OlapStack<OlapSetDeclaration> fork = new OlapStack<>();
        OlapStack<OlapSetDeclaration> stack = evaluationThreads.get(th);

        if (stack != null) {
            fork.setupForParallelLambdaProcessing(stack);
        }

        return fork;
    }

    /**
     * Replaces any stack the current thread already had with one set up from the given fork.
     */
    public void initForParallelLambdaProcessing(OlapStack<OlapSetDeclaration> from)  {
        String th = Thread.currentThread().getName();

        OlapStack<OlapSetDeclaration> stack = new OlapStack<>();
        stack.setupForParallelLambdaProcessing(from);

        evaluationThreads.put(th, stack);
    }

    public void push(OlapEvaluationContext eContext, OlapSetDeclaration set) {
        String th = Thread.currentThread().getName();

        OlapStack<OlapSetDeclaration> stack = evaluationThreads.computeIfAbsent(th,
                s -> new OlapStack<>());

        // Pushed before the check because checkForCycle requires the set on top of the stack.
        stack.push(set);

        boolean pop = false;
        try {
            OlapSetEvaluation cycle = checkForCycle(eContext, set);

            if (cycle != null) {
                pop = true;

                // A cycle result is built with a null tuple set, so its constructor guarantees an
                // error here; the null test only guards that.
                RuntimeException err = cycle.getError();
                if (err == null) {
                    throw new RuntimeException("internal error: unexpected missing exception while pushing evaluating set for thread [" +
                            th + "] set [" + set.getQualifiedSetName() + "]");
                }

                throw err;
            }

        } catch (RuntimeException ex) {
            // Any exception, including the cycle error thrown above, is logged and rethrown, and
            // the finally block pops the set, so a failed push leaves the stack unchanged.
            pop = true;

            OlapLoggers.MDX_EVALUATION.error("unexpected exception while pushing evaluating set for thread [" +
                    th + "] set [" + set.getQualifiedSetName() + "]", ex);

            throw ex;
        } finally {
            if (pop) {
                pop(set);
            }
        }
    }

    /**
     * Removes the top of the current thread's stack and requires it to be the same instance as
     * set, compared by identity, not equals; throws when the thread has no stack or the top
     * differs.
     */
    public void pop(OlapSetDeclaration set) {
        String th = Thread.currentThread().getName();
        OlapStack<OlapSetDeclaration> stack = evaluationThreads.get(th);

        if (stack == null) {
            throw new RuntimeException("internal error: unexpected missing set evaluation stack for thread [" + th +
                    "] while pop set [" + set.getQualifiedSetName() + "]");
        }

        OlapSetDeclaration prev = stack.pop();
        if (prev != set) {
            throw new RuntimeException("internal error: set mismatch for thread [" + th +
                    "] while pop set [" + set.getQualifiedSetName() + "] [prev:" + prev.getQualifiedSetName() + "]");
        }
    }

    @Nullable
    private OlapSetEvaluation checkForCycle(OlapEvaluationContext eContext, OlapSetDeclaration set){
        String th = Thread.currentThread().getName();
        OlapStack<OlapSetDeclaration> stack = evaluationThreads.get(th);

        if (stack == null) {
            throw new RuntimeException("internal error: unexpected missing set evaluation stack for thread [" + th +
                    "] while checking for cycle while evaluating set [" + set.getQualifiedSetName() + "]");
        }

        // push always pushes before calling this, so a missing or empty stack, or a different top,
        // means the calls came out of order.
        if (stack.isEmpty()) {
            throw new RuntimeException("internal error: unexpected empty set evaluation stack for thread [" + th +
                    "] while checking for cycle while evaluating set [" + set.getQualifiedSetName() + "]");
        }

        OlapSetDeclaration top = stack.peek();
        if (!top.equals(set)) {
            throw new RuntimeException("internal error: unexpected set stack for thread [" + th +
                    "] while checking for cycle while evaluating set [" + set.getQualifiedSetName() + "] [top:" + top.getQualifiedSetName() + "]");
        }

        OlapSetEvaluation cycle = checkForCycle(eContext, th, stack, set);
        return cycle;
    }

    @Nullable
    private OlapSetEvaluation checkForCycle(OlapEvaluationContext eContext, String th, OlapStack<OlapSetDeclaration> stack,
                                            OlapSetDeclaration set) {
        OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] checkForCycle for set [" + set.getQualifiedSetName() + "]");

        List<String> cycle = new ArrayList<>();
        cycle.add(set.getQualifiedSetName());

        MutableBoolean found = new MutableBoolean();

        stack.forEachItem((prev, item, count, index) -> {
            // Index 0 is skipped because it is the entry just pushed. Names are collected downward
            // until an equal set appears; for example, stack C (new), B, A, C yields the path [C,
            // B, A, C] and an infinite-loop error.
            if (index > 0) {
                cycle.add(item.getQualifiedSetName());

                if (item.equals(set)) {
                    found.setValue(true);
                    return false;
                }
            }

            return true;
        });

        if (found.isTrue()) {
            OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] checkForCycle for set [" + set.getQualifiedSetName() +
                    "] from stack: " + cycle);

            return new OlapSetEvaluation(set, null, new OlapEvaluationException(
                    eContext, OlapErrorCode.SET_FORMULA_INFINITE_LOOP,
                    set.getQualifiedSetName(), cycle.toString()));
        }

        // A cycle spanning threads needs stacks from at least two threads. For example, thread 1
        // holding A then B and thread 2 holding B then A give edges both ways between A and B,
        // which form a cycle.
        if (evaluationThreads.size() > 1) {
            // copy all thread stacks into a graph
            OlapSetGraph graph = new OlapSetGraph();

            for (OlapStack<OlapSetDeclaration> value : evaluationThreads.values()) {
                graph.add(value);
            }

            if (graph.hasCycle()) {
                OlapLoggers.MDX_EVALUATION_SET.info("[set-evaluation] checkForCycle for set [" + set.getQualifiedSetName()
                        + "] from graph: " + graph);

                return new OlapSetEvaluation(set, null, new OlapEvaluationException(
                        eContext, OlapErrorCode.SET_FORMULA_INFINITE_LOOP,
                        set.getQualifiedSetName(), graph.toString()));
            }
        }

        return null;
    }

    public boolean isEvaluating(OlapSetDeclaration set) {
        return evaluating.contains(set);
    }

    public void addEvaluating(OlapSetDeclaration set) {
        evaluating.add(set);
    }

    /**
     * Throws for a set that is not claimed, so releasing the same claim twice fails instead of
     * passing silently.
     */
    public void removeEvaluating(OlapSetDeclaration set) {
        if (!evaluating.contains(set)) {
            throw new RuntimeException("internal error: unexpected missing evaluating set [" +
                    set.getQualifiedSetName() + "] while removing evaluation");
        }

        evaluating.remove(set);
    }
}
