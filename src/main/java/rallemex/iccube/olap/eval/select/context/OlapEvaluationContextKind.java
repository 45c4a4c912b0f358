/*
 * Lists three kinds of evaluation context: UNKNOWN, CALC_MEMBER and CELL.
 */
package rallemex.iccube.olap.eval.select.context;

public enum OlapEvaluationContextKind {
    UNKNOWN, CALC_MEMBER, CELL
}
