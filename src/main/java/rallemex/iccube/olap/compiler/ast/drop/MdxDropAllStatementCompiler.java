/*
 * Turns a parsed drop-all statement into its instruction. The statement carries nothing but its
 * source range, so there is no context lookup and no argument compilation.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropAllStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.common.OlapDropAllStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxDropAllStatementCompiler extends MdxDropStatementCompiler<MdxDropAllStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropAllStatementExpression mdx) {
    return new OlapDropAllStatementInstr(createRange(mdx));
  }

}
