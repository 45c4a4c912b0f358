/*
 * Compiles a drop-function statement into an instruction holding the statement's source range and
 * the listed function names. The names are not resolved against any function registry at this
 * stage.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropFunctionStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.function.OlapDropFunctionStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.List;

public class MdxDropFunctionStatementCompiler extends MdxDropStatementCompiler<MdxDropFunctionStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropFunctionStatementExpression mdx) {
    // Names stay plain strings. This statement carries no session-scope flag, unlike the set and
    // member drops.
    List<String> names = mdx.getFunctionNames();
    OlapDropFunctionStatementInstr instr = new OlapDropFunctionStatementInstr(
      createRange(mdx),
      names
    );

    return instr;
  }

}
