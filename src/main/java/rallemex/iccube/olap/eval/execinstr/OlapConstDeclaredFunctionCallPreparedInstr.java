/*
 * Prepared call to a const declared function. Only the hook that receives the already built
 * argument trees and the body reference is overridden here. That hook turns them into a
 * GFConstDeclaredFunctionCallNode, while the rest of the build comes from
 * OlapDeclaredFunctionCallPreparedInstr.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFConstDeclaredFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeRef;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapConstDeclaredFunctionCallPreparedInstr
    extends OlapDeclaredFunctionCallPreparedInstr {
  public OlapConstDeclaredFunctionCallPreparedInstr (OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs, OlapConstDeclaredFunction function,
      OlapPreparedInstr[] args, OlapPreparedInstrRef bodyRef) {
    super (functionCallInstr, functionCallArgInstrs, function, args, bodyRef);
  }

  @Override
  protected GFNode buildGFTree (boolean markedForValueEvaluation, GFNode[] args,
      GFNodeRef bodyRef) {
    // The cast to OlapConstDeclaredFunction holds because this class's constructor only accepts a
    // function of that type.
    return new GFConstDeclaredFunctionCallNode(markedForValueEvaluation, functionCallInstr,
        functionCallArgInstrs, (OlapConstDeclaredFunction) function, args, bodyRef);
  }
}
