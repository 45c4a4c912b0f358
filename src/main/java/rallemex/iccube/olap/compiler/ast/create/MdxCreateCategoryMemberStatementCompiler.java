/*
 * Compiles a create-category-member statement. The identifier is converted, and the formula and
 * member properties are compiled. Two combinations are then rejected: a calculated member may not
 * add children or descendants, and it may not be session scoped. Each rejection raises a
 * compilation exception that carries the member's identifier string. These checks run after both
 * compiles, so an error inside the formula or properties is reported first.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateCategoryMemberStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateCategoryExpressionCompilerHelper;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.eval.catmember.OlapCreateCategoryMemberStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxCreateCategoryMemberStatementCompiler extends MdxCreateStatementCompiler<MdxCreateCategoryMemberStatementExpression> {
  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxCreateCategoryMemberStatementExpression mdx) {
    var categoryMemberExpression = mdx.getCategoryMember();
    var parseId = categoryMemberExpression.getId();
    var id = createOlapIdentifier(parseId);
    var dynamicEvaluation = mdx.getCategoryMember().isDynamicEvaluation();
    var formula = context.compile(categoryMemberExpression.getFormula());
    var properties = MdxCreateCategoryExpressionCompilerHelper.compileMemberProperties(context, id.asString(), categoryMemberExpression.getProperties());
    var idRange = createRange(parseId);
    var locationRange = createRange(mdx);
    var calculated = categoryMemberExpression.isCalculated();

    // The children check runs before the session check. A calculated, session-scoped member that
    // also adds children therefore fails with CAT_CALC_WITH_CHILDREN, not CAT_CALC_SESSION.
    if (calculated && properties.addChildrenOrDescendant()) {
      throw new OlapCompilationException(context, OlapErrorCode.CAT_CALC_WITH_CHILDREN, id.asString());
    }

    if (calculated && categoryMemberExpression.isSessionScoped()) {
      throw new OlapCompilationException(context, OlapErrorCode.CAT_CALC_SESSION, id.asString());
    }

    return new OlapCreateCategoryMemberStatementInstr(idRange, locationRange, categoryMemberExpression.isSessionScoped(), parseId, id, dynamicEvaluation, calculated, formula, properties);
  }

}
