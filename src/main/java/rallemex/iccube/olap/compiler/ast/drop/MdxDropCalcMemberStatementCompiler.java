/*
 * Compiles a drop statement for calculated members. Each parsed identifier is converted with the
 * inherited createOlapIdentifier helper. The list, the statement's session-scope flag and its
 * source range are then packed into one drop instruction.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropCalcMemberStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.calcmember.OlapDropCalcMemberStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.List;

public class MdxDropCalcMemberStatementCompiler extends MdxDropStatementCompiler<MdxDropCalcMemberStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropCalcMemberStatementExpression mdx) {
    // Converted identifiers keep the parser's order. An empty id list yields an empty list, not an
    // error, at this stage.
    List<OlapEntityIdentifier> calcMemberIds = new ArrayList<>();
    List<MdxIdentifierExpression> ids = mdx.getIds();
    for (MdxIdentifierExpression id : ids) {
      calcMemberIds.add(createOlapIdentifier(id));
    }

    // The scope flag is forwarded unchanged. Nothing here checks that the named members exist.
    OlapDropCalcMemberStatementInstr instr = new OlapDropCalcMemberStatementInstr(
      createRange(mdx),
      mdx.isSessionScoped(),
      calcMemberIds
    );

    return instr;
  }

}
