/*
 * Builds the evaluation tree for a switch-form CASE, which takes an input expression in addition
 * to its when/then pairs. The input subtree is built first and, when a listener is present,
 * wrapped under a label. The inherited helpers then build the when/then pairs and the optional
 * else branch, and a GFSwitchCaseNode combines everything.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFSwitchCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFWrappingNode;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;
import rallemex.iccube.olap.eval.scase.OlapSwitchCaseInstr;

import org.jetbrains.annotations.Nullable;

public class OlapSwitchCasePreparedInstr extends OlapCasePreparedInstr<OlapSwitchCaseInstr> {

    /**
     * The expression the CASE switches on, built separately from the branches.
     */
    private final OlapPreparedInstr caseInput;


    public OlapSwitchCasePreparedInstr(  OlapSwitchCaseInstr instr
                                       , OlapPreparedInstr caseInput
                                       , OlapCaseInstr.WhenThenP[] whenThens
                                       , @Nullable OlapPreparedInstr caseElse) {
        super(instr, whenThens, caseElse);

        this.caseInput = caseInput;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // The input is always built with true, whatever flag the caller passes, while the branches
        // get the caller's flag.
        GFNode caseInputN = caseInput.buildGFTree(context, true);
        if(context.hasInstrExecListener()) {
            // The input subtree gets the label INPUT only when a listener is present; without one,
            // the bare subtree is used and no extra node is added.
            caseInputN = new GFWrappingNode(caseInputN, "INPUT");
        }
        GFCaseNode.WhenThen[] whenThensN = buildWhenThensGFTree(context, markedForValueEvaluation);
        GFNode caseElseN = buildCaseElseGFTree(context, markedForValueEvaluation);

        return new GFSwitchCaseNode(markedForValueEvaluation, instr, caseInputN, whenThensN, caseElseN);
    }
}
