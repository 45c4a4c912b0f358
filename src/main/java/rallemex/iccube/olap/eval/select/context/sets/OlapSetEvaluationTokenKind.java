/*
 * Outcomes of asking for a set: stored result ready, in progress elsewhere, or the caller must
 * compute it.
 */
package rallemex.iccube.olap.eval.select.context.sets;

public enum OlapSetEvaluationTokenKind {
    AVAILABLE,
    EVALUATING,
    EVALUATE
}
