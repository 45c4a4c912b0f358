/*
 * Implements the Value function, which evaluates its single argument as a scalar. The argument
 * list declares one parameter of VALUE type. Non-empty behavior is taken from the argument node,
 * so emptiness analysis follows the wrapped expression. Evaluation converts the argument to a
 * scalar and passes it through asEntityForOperator.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapValueFunction extends OlapScalarEntityFunction {

  public static final String NAME = "Value";
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    //----------------------------------------------------------------------------
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // Only position 0 is typed here; any other position falls back to the answer of the base
      // class.
      switch (pos) {
        case 0:
          return OlapFunctionArgumentType.VALUE;
        default:
          return super.getType(pos);
      }
    }
  };

  //----------------------------------------------------------------------------
  public OlapValueFunction() {
    super(NAME, ARGS);
  }

  //------------------------------------------------------------------
  @Override
  public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
    GFNode arg = args[0];
    // When there is no node at position 0 there is nothing to inherit from, so the function
    // reports the one behavior instead.
    if (arg != null) {
      return arg.nonEmptyBehavior(context);
    }
    return S_NonEmptyBehavior.one();
  }

  //------------------------------------------------------------------
  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // Argument 0 is converted to a scalar, with "scalar" passed as the expected kind. The result
    // is then passed through asEntityForOperator before it is returned.
    OlapScalarEntity res = args.toValue(context, 0, "scalar");
    res = res.asEntityForOperator();
    return res;
  }
}
