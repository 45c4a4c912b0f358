/*
 * Compiles a parsed drop-action statement into an instruction by passing the statement's action
 * names and its source range straight to the instruction.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropActionStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.action.OlapDropActionStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.List;

public class MdxDropActionStatementCompiler extends MdxDropStatementCompiler<MdxDropActionStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropActionStatementExpression mdx) {
    // The names go through as plain strings: no identifier conversion and no session-scope flag,
    // unlike the member-based drop compilers.
    List<String> names = mdx.getActionNames();
    OlapDropActionStatementInstr instr = new OlapDropActionStatementInstr(
      createRange(mdx),
      names
    );

    return instr;
  }

}
