/*
 * Compiles a set-table-aggregator statement into an instruction carrying the aggregator name as
 * given, the converted measure identifier and the statement's range. No expression is compiled,
 * and the context is not used.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxSetTableAggregatorStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.tableaggregator.OlapSetTableAggregatorStatementInstr;

public class MdxSetTableAggregatorStatementExpressionCompiler extends MdxCreateStatementCompiler<MdxSetTableAggregatorStatementExpression> {

  @Override
  protected OlapSetTableAggregatorStatementInstr doCompile(OlapCompilationContext context, MdxSetTableAggregatorStatementExpression mdx) {
    var aggrName = mdx.getName();
    var measureId = createOlapIdentifier(mdx.getMeasureId());

    return new OlapSetTableAggregatorStatementInstr(createRange(mdx), aggrName, measureId);
  }

}
