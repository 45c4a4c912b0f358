/*
 * Turns a parsed wrapper around an array of long arguments into a literal instruction. The
 * expression's argument array and its source range are passed straight through, without compiling
 * any element and without consulting the context.
 */
package rallemex.iccube.olap.compiler.ast.function;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionLongArgArrayWrapperExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapFunctionLongArgArrayWrapperInstr;

public class MdxFunctionLongArgArrayWrapperExpressionCompiler extends MdxEntityCompiler<MdxFunctionLongArgArrayWrapperExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxFunctionLongArgArrayWrapperExpression mdx) {
    // The range is taken from the expression so that the instruction can be tied back to its place
    // in the query text.
    OlapInstrLocationRange range = createRange(mdx);

    return new OlapFunctionLongArgArrayWrapperInstr(range, mdx.getArgs());
  }

}
