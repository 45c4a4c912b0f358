/*
 * Compiles a create-function statement. The typed arguments are first turned into declared
 * parameters. The function's name and parameters are then registered on the context while the body
 * is compiled. Only the last part of the name identifier is used as the function name.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateFunctionStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.function.OlapCreateFunctionStatementInstr;

public class MdxCreateFunctionStatementCompiler extends MdxCreateStatementCompiler<MdxCreateFunctionStatementExpression> {

  @Override
  protected OlapCreateFunctionStatementInstr doCompile(OlapCompilationContext context, MdxCreateFunctionStatementExpression mdx) {
    var functionExpression = mdx.getFunction();
    var name = functionExpression.getName().getLastPartAsString();
    var constant = functionExpression.isConstant();
    var staticEvaluation = functionExpression.isStatic();
    var cubeName = functionExpression.getCubeName();
    var cached = functionExpression.isCached();
    var argNames = asDeclaredFunctionParameters(name, functionExpression.getArgNameExpressions());

    try {
      context.setDeclaredFunction(name, argNames);

      var body = context.compile(functionExpression.getBody());

      return new OlapCreateFunctionStatementInstr(
          createRange(functionExpression.getName()),
          createRange(mdx),
          constant, staticEvaluation,
          name, argNames, body, cubeName, cached);
    }
    finally {
      // This runs whether the body compiles or throws, so a failed compile cannot leave this
      // function registered on the shared context.
      context.resetDeclaredFunction();
    }
  }

}
