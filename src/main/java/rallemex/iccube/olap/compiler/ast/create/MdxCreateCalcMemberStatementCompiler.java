/*
 * Turns a parsed create-calculated-member statement into an instruction. The member identifier is
 * converted, and the formula and property list are compiled through the shared compilation
 * context. Source ranges for the identifier and for the whole statement are recorded so the
 * instruction can refer back to the statement text.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateCalcMemberStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateXyzExpressionPropertiesCompilerHelper;
import rallemex.iccube.olap.eval.calcmember.OlapCreateCalcMemberStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxCreateCalcMemberStatementCompiler extends MdxCreateStatementCompiler<MdxCreateCalcMemberStatementExpression> {
  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxCreateCalcMemberStatementExpression mdx) {
    var sessionScoped = mdx.isSessionScoped();

    var calcMemberExpression = mdx.getCalcMember();
    var identifierExpression = calcMemberExpression.getId();
    // The identifier's string form labels the compiled properties below, so this conversion must
    // happen before they are compiled.
    var id = createOlapIdentifier(identifierExpression);

    var formula = context.compile(calcMemberExpression.getFormula());
    var properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(context, id.asString(), calcMemberExpression.getProperties());

    var idRange = createRange(identifierExpression);
    var locationRange = createRange(mdx);

    return new OlapCreateCalcMemberStatementInstr(idRange, locationRange, identifierExpression, id, sessionScoped, formula, properties);
  }

}
