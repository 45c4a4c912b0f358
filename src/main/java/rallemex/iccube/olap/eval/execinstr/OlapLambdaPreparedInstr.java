/*
 * Wraps the prepared body of a lambda. Building its tree passes the caller's flag straight to the
 * body, so no node of its own is added. getExpr exposes the body, which
 * OlapIteratorApplyLambdaPreparedInstr.getLambda inspects to decide value evaluation.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.select.OlapLambdaInstr;

public class OlapLambdaPreparedInstr extends OlapPreparedInstr {
    private final OlapPreparedInstr expr;

    public OlapLambdaPreparedInstr(
            OlapLambdaInstr lambda,
            OlapPreparedInstr expr) {
        super(lambda);
        this.expr = expr;
    }

    public OlapPreparedInstr getExpr() {
        return expr;
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        var exprTree = expr.buildGFTree(context, markedForValueEvaluation);
        return exprTree;
    }
}
