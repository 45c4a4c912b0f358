/*
 * Compiles a drop-set statement into an instruction holding the source range, the statement's
 * session-scope flag and the set names as plain strings.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropSetStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.set.OlapDropSetStatementInstr;

import java.util.List;

public class MdxDropSetStatementCompiler extends MdxDropStatementCompiler<MdxDropSetStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropSetStatementExpression mdx) {
    // Set names are used as strings, not converted identifiers. No check is made here that the
    // sets are defined.
    List<String> names = mdx.getSetNames();
    OlapDropSetStatementInstr instr = new OlapDropSetStatementInstr(
      createRange(mdx),
      mdx.isSessionScoped(),
      names
    );

    return instr;
  }

}
