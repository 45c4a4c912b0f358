/*
 * Compiles a create-measure statement. The identifier is converted, the formula and properties are
 * compiled through the context, and the identifier and statement ranges are recorded.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateMeasureStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateXyzExpressionPropertiesCompilerHelper;
import rallemex.iccube.olap.eval.calcmember.OlapCreateMeasureStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxCreateMeasureStatementCompiler extends MdxCreateStatementCompiler<MdxCreateMeasureStatementExpression> {
  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxCreateMeasureStatementExpression mdx) {
    var calcMemberExpression = mdx.getMeasure();
    var identifierExpression = calcMemberExpression.getId();
    var id = createOlapIdentifier(identifierExpression);
    var formula = context.compile(calcMemberExpression.getFormula());
    var properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(context, id.asString(), calcMemberExpression.getProperties());
    var idRange = createRange(identifierExpression);
    var locationRange = createRange(mdx);
    var cubeName = calcMemberExpression.getCubeName();
    var measureName = calcMemberExpression.getMeasureName();

    // The cube and measure names from the expression go to the instruction. The converted
    // identifier does not; it is used only to label the compiled properties.
    return new OlapCreateMeasureStatementInstr(idRange, locationRange, cubeName, measureName, formula, properties);
  }

}
