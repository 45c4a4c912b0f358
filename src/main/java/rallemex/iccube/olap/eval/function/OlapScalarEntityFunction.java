package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

/**
 * base class of scalar function: functions whose result can be represented as a number, a boolean, or a string
 */
public abstract class OlapScalarEntityFunction extends OlapFunction {

  protected OlapScalarEntityFunction(String name, OlapFunctionArgs argsInfo) {
    super(name, argsInfo);
  }

  @Override
  public boolean isScalar() {
    return true;
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // Scalar functions must not be evaluated through this cluster path, and reaching it is
    // reported as an internal error.
    throw new RuntimeException("internal error: inconsistent function [" + name + "] evaluation");
  }
}
