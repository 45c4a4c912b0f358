/*
 * Compiles a bare function name into an identifier instruction carrying only the name and the
 * source range. No function lookup happens here, so an unknown name is not reported at this stage.
 */
package rallemex.iccube.olap.compiler.ast.function;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNameExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.function.OlapFunctionIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class MdxFunctionNameExpressionCompiler extends MdxEntityCompiler<MdxFunctionNameExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxFunctionNameExpression mdx) {
    OlapInstrLocationRange range = createRange(mdx);

    return new OlapFunctionIdentifierInstr(range, mdx.getName());
  }

}
