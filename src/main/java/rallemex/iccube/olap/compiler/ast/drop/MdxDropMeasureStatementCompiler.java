/*
 * Compiles a drop-measure statement. Each parsed identifier is converted to an engine entity
 * identifier, and the converted list is handed with the source range to the drop instruction.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropMeasureStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.calcmember.OlapDropMeasureStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.List;

public class MdxDropMeasureStatementCompiler extends MdxDropStatementCompiler<MdxDropMeasureStatementExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDropMeasureStatementExpression mdx) {
    // The list is filled in parse order with one converted identifier per parsed id. An empty id
    // list leads to an empty list.
    List<OlapEntityIdentifier> calcMemberIds = new ArrayList<>();
    List<MdxIdentifierExpression> ids = mdx.getIds();
    for (MdxIdentifierExpression id : ids) {
      calcMemberIds.add(createOlapIdentifier(id));
    }

    // Unlike the calculated-member and category drops, no session-scope flag is passed, so the
    // instruction receives only the range and the identifiers.
    OlapDropMeasureStatementInstr instr = new OlapDropMeasureStatementInstr(
      createRange(mdx),
      calcMemberIds
    );

    return instr;
  }

}
