/*
 * Compiles a drop statement for category hierarchies. Each parsed identifier becomes an engine
 * entity identifier, and the list goes with the session-scope flag and the source range into a
 * single drop instruction.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropCategoryHierarchyStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.catmember.OlapDropCategoryHierarchyStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.List;

public class MdxDropCategoryHierarchyStatementCompiler extends MdxDropStatementCompiler<MdxDropCategoryHierarchyStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropCategoryHierarchyStatementExpression mdx) {
    // One converted identifier is added per parsed identifier, in the same order. An empty id list
    // simply produces an empty list here.
    List<OlapEntityIdentifier> categoryMemberIds = new ArrayList<>();
    List<MdxIdentifierExpression> ids = mdx.getIds();
    for (MdxIdentifierExpression id : ids) {
      categoryMemberIds.add(createOlapIdentifier(id));
    }

    // The session-scope flag is forwarded as parsed. Whether the hierarchies exist is not checked
    // by this compiler.
    OlapDropCategoryHierarchyStatementInstr instr = new OlapDropCategoryHierarchyStatementInstr(
      createRange(mdx),
      mdx.isSessionScoped(),
      categoryMemberIds
    );

    return instr;
  }

}
