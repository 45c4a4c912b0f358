/*
 * Turns a parsed wrapper around an array of string arguments into a literal instruction. The
 * expression's argument array and its source range are handed over unchanged, with no element
 * compiled and no context lookup made.
 */
package rallemex.iccube.olap.compiler.ast.function;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionStringArgArrayWrapperExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapFunctionStringArgArrayWrapperInstr;

public class MdxFunctionStringArgArrayWrapperExpressionCompiler extends MdxEntityCompiler<MdxFunctionStringArgArrayWrapperExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxFunctionStringArgArrayWrapperExpression mdx) {
    // The range comes from the parsed expression so the instruction stays tied to its position in
    // the query text.
    OlapInstrLocationRange range = createRange(mdx);

    return new OlapFunctionStringArgArrayWrapperInstr(range, mdx.getArgs());
  }

}
