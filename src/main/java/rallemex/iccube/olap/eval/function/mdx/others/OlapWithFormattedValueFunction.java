/*
 * Returns the first argument with its formatted value replaced by the string of the second
 * argument when the first argument evaluates to a scalar; any other entity is returned unchanged.
 * Non-empty behavior is taken from the first argument's node, so wrapping an expression keeps its
 * non-empty behavior.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.function.OlapEntityFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

/**
 * This function is used to force formatted value for specified scalar result.
 */
public class OlapWithFormattedValueFunction extends OlapEntityFunction
{
  public static final String NAME = "WithFormattedValue";

  public OlapWithFormattedValueFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode[] args)
      throws OlapNonEmptyBehaviorException
  {
    GFNode arg = args[0];

    // When the first argument has no node, the behavior falls back to S_NonEmptyBehavior.one().
    if (arg != null) {
      return arg.nonEmptyBehavior(context);
    }

    return S_NonEmptyBehavior.one();
  }

  @Override
  public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    // The first argument must be present, and "scalar" names the expected kind.
    OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "scalar");

    if (arg0 instanceof OlapScalarEntity<?> scalar) {
      // The second argument is evaluated only when the first is a scalar.
      String formattedValue = args.toString(context, 1);
      return scalar.withFormattedValue(formattedValue);
    }

    return arg0;
  }

  /**
   * Exactly two arguments, both with the default argument types.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2);
}
