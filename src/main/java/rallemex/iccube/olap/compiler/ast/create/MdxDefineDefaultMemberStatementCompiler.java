/*
 * Compiles a define-default-member statement into an instruction holding only the converted member
 * identifier and the statement's range. No expression is compiled, and the context is not used.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.define.MdxDefineDefaultMemberStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.define.OlapDefineDefaultMemberStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxDefineDefaultMemberStatementCompiler extends MdxCreateStatementCompiler<MdxDefineDefaultMemberStatementExpression> {
  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDefineDefaultMemberStatementExpression mdx) {
    var id = createOlapIdentifier(mdx.getId());
    var locationRange = createRange(mdx);

    return new OlapDefineDefaultMemberStatementInstr(locationRange, id);
  }

}
