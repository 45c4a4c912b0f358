/*
 * Compiles a drop statement for category members. Every parsed identifier is converted to an
 * engine entity identifier, and the resulting list goes with the session-scope flag and the source
 * range into one drop instruction.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropCategoryMemberStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.catmember.OlapDropCategoryMemberStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.List;

public class MdxDropCategoryMemberStatementCompiler extends MdxDropStatementCompiler<MdxDropCategoryMemberStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropCategoryMemberStatementExpression mdx) {
    // The loop keeps the parser's order and adds one identifier per parsed id. An empty id list
    // produces an empty list, not an error.
    List<OlapEntityIdentifier> categoryMemberIds = new ArrayList<>();
    List<MdxIdentifierExpression> ids = mdx.getIds();
    for (MdxIdentifierExpression id : ids) {
      categoryMemberIds.add(createOlapIdentifier(id));
    }

    // The scope flag is passed through as parsed. No lookup of the members happens at compile time
    // here.
    OlapDropCategoryMemberStatementInstr instr = new OlapDropCategoryMemberStatementInstr(
      createRange(mdx),
      mdx.isSessionScoped(),
      categoryMemberIds
    );

    return instr;
  }

}
