/*
 * Builds the tree node for an emptiness test, choosing a specialised node when it can. When the
 * call has exactly one argument and it built into a GFTupleNode, the tuple is handed straight to
 * GFIsEmptyTupleNode; otherwise GFIsEmptyFunctionCallNode receives all argument nodes.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIsEmptyFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIsEmptyTupleNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapIsEmptyFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {

  public OlapIsEmptyFunctionCallPreparedInstr(
      OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs,
      OlapFunction function,
      OlapPreparedInstr[] args) {
    super(functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFNode[] nArgs = createArgsGFTree(context);

    // E.g. a single tuple argument takes the shortcut; two arguments, or one argument building to
    // another node type, fall through.
    if (nArgs.length == 1) {
      GFNode nArg = nArgs[0];

      if (nArg instanceof GFTupleNode tupleN) {
        // Only the tuple is kept; the argument node, the argument instructions and the function
        // are not passed.
        return new GFIsEmptyTupleNode(
            markedForValueEvaluation,
            this.functionCallInstr,
            tupleN.getTuple());
      }
    }

    return new GFIsEmptyFunctionCallNode(
        markedForValueEvaluation,
        this.functionCallInstr,
        this.functionCallArgInstrs,
        this.function,
        nArgs);
  }
}
