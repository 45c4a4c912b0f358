/*
 * Compiles a create-category-hierarchy statement into an instruction holding the converted
 * identifier, its range, the statement's range, a session-scoped flag and the compiled hierarchy
 * properties. Unlike the member compilers, this one compiles no formula.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateCategoryHierarchyStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateCategoryExpressionCompilerHelper;
import rallemex.iccube.olap.eval.catmember.OlapCreateCategoryHierarchyStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxCreateCategoryHierarchyStatementCompiler extends MdxCreateStatementCompiler<MdxCreateCategoryHierarchyStatementExpression> {
  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxCreateCategoryHierarchyStatementExpression mdx) {
    var categoryHierarchyExpression = mdx.getCategoryHierarchy();
    var id = createOlapIdentifier(categoryHierarchyExpression.getId());
    var idRange = createRange(categoryHierarchyExpression.getId());
    var locationRange = createRange(mdx);
    // Properties are compiled with the identifier's string form, so the identifier conversion
    // above has to come first.
    var properties = MdxCreateCategoryExpressionCompilerHelper.compileHierarchyProperties(context, id.asString(), categoryHierarchyExpression.getProperties());

    // The session-scoped flag is read from the hierarchy expression, not from the statement
    // object.
    return new OlapCreateCategoryHierarchyStatementInstr(idRange, locationRange, categoryHierarchyExpression.isSessionScoped(), id, properties);
  }

}
