/*
 * Abstract base for prepared instructions whose function call applies a lambda argument. It keeps
 * the call, its raw argument instructions, the prepared arguments and a callback factory typed to
 * the node kind NODE. Subclasses use getLambda to build the lambda argument at a given position
 * into a GF tree. They use setupNodeFromSetDimensionality to return a GFEmptyApplyLambdaNode early
 * when the set dimensionality is known to be empty.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFEmptyApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public abstract class OlapApplyLambdaPreparedInstr<NODE extends GFApplyLambdaNode>
    extends OlapPreparedInstr<OlapFunctionCallInstr> {
  protected final OlapFunctionCallInstr functionCallInstr;
  protected final OlapInstr[] functionCallArgInstrs;
  protected final OlapFunction function;
  protected final OlapPreparedInstr[] instrs;
  protected final GFApplyLambdaCallbackFactory<NODE> callbackFactory;

  public OlapApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs,
      GFApplyLambdaCallbackFactory<NODE> callbackFactory) {
    super (functionCallInstr);
    this.functionCallInstr = functionCallInstr;
    this.functionCallArgInstrs = functionCallArgInstrs;
    this.function = function;
    this.instrs = instrs;
    this.callbackFactory = callbackFactory;
  }

  @Nullable
  protected GFNode getLambda (GFNodeBuildContext context, int pos) {
    GFNode lambda;
    // A position at or past the end of instrs yields null, so a trailing lambda may be absent;
    // e.g. with 2 arguments, getLambda(context, 2) returns null.
    if (instrs.length > pos) {
      OlapPreparedInstr lambdaInstr = instrs[pos];
      // The lambda is marked for value evaluation only when it is an OlapLambdaPreparedInstr whose
      // expression is a tuple or literal. Any other prepared instruction is built unmarked.
      boolean lambdaMarkedForValueEvaluation =
          (lambdaInstr instanceof OlapLambdaPreparedInstr)
          &&
          ((OlapLambdaPreparedInstr) lambdaInstr).getExpr().isTupleOrLiteral();
      lambda = lambdaInstr.buildGFTree(context, lambdaMarkedForValueEvaluation);
    } else {
      lambda = null;
    }
    return lambda;
  }

  @Nullable
  protected static GFNode setupNodeFromSetDimensionality (OlapFunctionCallInstr functionCallInstr,
      boolean markedForValueEvaluation, @Nullable OlapTupleDimensionality dimensionality) {
    // Both a null dimensionality and a non-empty one return null, leaving the caller to build its
    // regular node. Only a present, empty dimensionality yields the empty node.
    if ((dimensionality != null) && dimensionality.isEmpty()) {
      return new GFEmptyApplyLambdaNode(markedForValueEvaluation, functionCallInstr);
    }
    return null;
  }
}
