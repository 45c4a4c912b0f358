/*
 * The controller's answer about one set: a stored evaluation is available, another caller is
 * evaluating it, or this caller must evaluate it. Only AVAILABLE carries an evaluation.
 */
package rallemex.iccube.olap.eval.select.context.sets;

import org.jetbrains.annotations.Nullable;

public class OlapSetEvaluationToken {
    private final OlapSetEvaluationTokenKind kind;

    @Nullable
    private final OlapSetEvaluation evaluation;

    public OlapSetEvaluationToken(OlapSetEvaluationTokenKind kind) {
        this(kind, null);
    }

    public OlapSetEvaluationToken(OlapSetEvaluationTokenKind kind, @Nullable OlapSetEvaluation evaluation) {
        this.kind = kind;
        this.evaluation = evaluation;

        // AVAILABLE requires an evaluation, and the other kinds must have none; either violation
        // throws.
        if (kind == OlapSetEvaluationTokenKind.AVAILABLE && evaluation == null) {
            throw new RuntimeException("internal error: missing set evaluation");
        }

        if (kind != OlapSetEvaluationTokenKind.AVAILABLE && evaluation != null) {
            throw new RuntimeException("internal error: unexpected set evaluation [" + kind + "]");
        }
    }

    public OlapSetEvaluationTokenKind getKind() {
        return kind;
    }

    @Nullable
    public OlapSetEvaluation getEvaluation() {
        return evaluation;
    }
}
