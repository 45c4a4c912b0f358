/*
 * Registers Java as a module for native MDX functions: the nested factory reports itself as Java
 * under module name J. It turns each native function body, with its source text and location, into
 * an OlapJModuleNativeFunctionInstr.
 */
package rallemex.iccube.plugin.method;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.method.OlapModuleMethodCallInstrFactory;

/**
 * How to evaluate an MDX method call.
 *
 */
public class OlapJModuleMethodCallInstr
{
  public static class Factory extends OlapModuleMethodCallInstrFactory
  {
    @Override
    public boolean isJava()
    {
      return true;
    }

    @Override
    public String getModuleName()
    {
      return "J";
    }

    @Override
    public OlapInstr createNativeFunction(OlapCompilationContext                         context,
                                          OlapInstrLocationRange                        range,
                                          MdxFunctionNativeBodyExpression               mdx,
                                          String                                        source)
    {
      // The compilation context is not used; loading the Java class is left to evaluation time.
      return new OlapJModuleNativeFunctionInstr(range, mdx, source);
    }

  }

}
