/*
 * Compiles a create-set statement. Its formula is compiled and packed together with the cube and
 * set names, the statement range, the scope and dynamic-evaluation flags, the display folder and
 * the description.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateSetStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.set.OlapCreateSetStatementInstr;

public class MdxCreateSetStatementExpressionCompiler extends MdxCreateStatementCompiler<MdxCreateSetStatementExpression> {

  @Override
  protected OlapCreateSetStatementInstr doCompile(OlapCompilationContext context, MdxCreateSetStatementExpression mdx) {
    var setExpression = mdx.getSet();
    var cube = setExpression.getCubeName();
    var name = setExpression.getSetName();
    var formula = context.compile(setExpression.getFormula());

    // Both the set's MDX text and its compiled formula are stored in the instruction.
    return new OlapCreateSetStatementInstr(createRange(mdx), cube, name, mdx.isSessionScoped(), mdx.isDynamicEvaluation(), setExpression.getMdx(), formula, mdx.getDisplayFolder(), mdx.getDescription());
  }

}
