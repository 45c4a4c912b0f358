/*
 * Prepared step for a Java native function: each tree build creates a new GFJNativeFunctionNode
 * around the same instruction, so every built node shares one cached method resolution.
 */
package rallemex.iccube.plugin.method;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;

/**
 * A call to a JAVA method.
 *
 */
public class OlapJModuleNativeFunctionPreparedInstr extends OlapPreparedInstr<OlapJModuleNativeFunctionInstr>
{
  public OlapJModuleNativeFunctionPreparedInstr(OlapJModuleNativeFunctionInstr instr)
  {
    super(instr);
  }

  @Override
  public GFNode buildGFTree(final GFNodeBuildContext context, boolean markedForValueEvaluation)
  {
    return new GFJNativeFunctionNode(markedForValueEvaluation, instr);
  }

}
