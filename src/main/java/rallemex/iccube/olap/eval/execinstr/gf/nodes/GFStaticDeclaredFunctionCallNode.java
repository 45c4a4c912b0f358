/*
 * Evaluates a call to a declared function in a separate static evaluation context instead of the
 * caller's context, then hands the result back. doEvaluateWithParams switches to the static
 * context and the static evaluator. It opens a cluster context, and also a cluster static context
 * when the cube exists and is not factless. It then runs the inherited evaluation, materializes
 * any tuple set and merges evaluation statistics into the caller's statement context. Nested
 * finally blocks clean up in order: first the cluster context is deleted, then housekeeping runs
 * on the static statement context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFStaticFunctionEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

public abstract class GFStaticDeclaredFunctionCallNode extends GFDeclaredFunctionCallNode {

  @Nullable
  protected final String cubeName;
  private final boolean inSelect;

  public GFStaticDeclaredFunctionCallNode(boolean markedForValueEvaluation,
      OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFNodeRef bodyRef,
      boolean inSelect, // [all | not all] are in select
      @Nullable String cubeName) {
    super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, bodyRef);
    this.inSelect = inSelect;
    this.cubeName = cubeName;
  }

  public boolean isInSelect() {
    return inSelect;
  }

  @Nullable
  public String getCubeName() {
    return cubeName;
  }

  @Override
  protected OlapEntity doEvaluateWithParams(GFContext context, GFTupleEvaluator evaluator, @Nullable OlapEntity[] params) {
    GFStaticFunctionEvalContext staticContext = context.asStaticFunctionContext(this);
    try {
      GFTupleEvaluator staticEvaluator = evaluator.getStaticEvaluator();
      OlapEvaluationContext eContext = staticContext.getEvalContext();
      OlapMdxStatementExecutionContext sContext = eContext.getStatementExecutionContext();
      S_MdxStatementRequestContextRef clusterContextRef = null;
      try {
        clusterContextRef = sContext.createClusterContext();
        OlapCube cube = sContext.getNullableCube();
        if (cube != null && !cube.isFactless())
          sContext.createClusterStaticContext();

        OlapEntity res = super.doEvaluateWithParams(staticContext, staticEvaluator, params);
        // A tuple set is materialized here, while the cluster context is still open, because the
        // inner finally deletes that context before the result reaches the caller.
        if (res instanceof OlapTupleSet) {
          OlapTupleSet asSet = (OlapTupleSet) res;
          res = asSet.materialize();
        }
        OlapMdxStatementExecutionContext to = context.getStatementExecutionContext();
        // Statistics gathered in the static statement context are copied into the caller's
        // statement context, which would otherwise never see them.
        to.mergeEvalStatisticsFrom(sContext);
        return res;
      } finally {
        eContext.deleteMdxStatementContext(clusterContextRef);
      }
    } finally {
      OlapMdxStatementExecutionContext sContext = staticContext.getStatementExecutionContext();
      sContext.performHousekeeping();
    }
  }
}
