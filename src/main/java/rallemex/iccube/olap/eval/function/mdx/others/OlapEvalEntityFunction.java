/*
 * Defines the two-argument EvalEntity function: argument 0 is a subcube and argument 1 is a lambda
 * expression. Evaluation is handed to the shared static evalForCluster of OlapEvalFunction with
 * its final flag set to false, which presumably distinguishes this entity-returning form from the
 * numeric one in that class. Its non-empty behaviour is fixed to S_NonEmptyBehavior.one() whatever
 * the arguments.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.function.OlapEntityFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapEvalFunction;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapEvalEntityFunction extends OlapEntityFunction {
  public static final String NAME = "EvalEntity";
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
    @Override
    public boolean isLambda(int pos) {
      // Position 1 is marked as a lambda, so it is passed in unevaluated for the shared evaluator
      // to run.
      return pos == 1;
    }

    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // Position 0 must be a subcube; any other position accepts any type.
      return pos == 0 ? OlapFunctionArgumentType.SUBCUBE : OlapFunctionArgumentType.ANY;
    }
  };

  public OlapEvalEntityFunction() {
    super(NAME, ARGS);
  }

  @Override
  public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode[] args)
    throws OlapNonEmptyBehaviorException {
    // The same behaviour is returned whatever the argument nodes are.
    return S_NonEmptyBehavior.one();
  }

  @Override
  public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The function name is passed so that errors raised by the shared code refer to EvalEntity.
    return OlapEvalFunction.evalForCluster(getName(), context, args, false);
  }
}
