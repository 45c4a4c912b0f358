/*
 * Builds the evaluation tree for a searched CASE, which has no input expression of its own. The
 * inherited helpers from OlapCasePreparedInstr build the when/then pairs and the optional else
 * branch, and a GFSearchCaseNode combines them with the parsed instruction.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFSearchCaseNode;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;
import rallemex.iccube.olap.eval.scase.OlapSearchCaseInstr;

import org.jetbrains.annotations.Nullable;

public class OlapSearchCasePreparedInstr extends OlapCasePreparedInstr<OlapSearchCaseInstr> {
    public OlapSearchCasePreparedInstr(  OlapSearchCaseInstr instr
                                       , OlapCaseInstr.WhenThenP[] whenThens
                                       , @Nullable OlapPreparedInstr caseElse) {
        super(instr, whenThens, caseElse);
    }


    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Both helpers get the caller's flag, unlike the argument subtrees of the function-call
        // forms, which are built with false.
        GFCaseNode.WhenThen[] whenThensN = buildWhenThensGFTree(context, markedForValueEvaluation);
        GFNode caseElseN = buildCaseElseGFTree(context, markedForValueEvaluation);

        return new GFSearchCaseNode(markedForValueEvaluation, instr, whenThensN, caseElseN);
    }
}
