/*
 * Base class for the create and define statement compilers. It adds a helper that turns parsed
 * typed function arguments into declared parameters for a named function.
 */
package rallemex.iccube.olap.compiler.ast.create;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;

import java.util.ArrayList;
import java.util.List;

public abstract class MdxCreateStatementCompiler<EXPR extends MdxCreateStatementExpression> extends MdxEntityCompiler<EXPR> {

  public static List<OlapDeclaredFunctionParameter> asDeclaredFunctionParameters(String functionName, List<MdxFunctionTypedArgExpression> argNameExpressions) {
    var parameters = new ArrayList<OlapDeclaredFunctionParameter>();

    for (var expression : argNameExpressions) {
      var name = expression.getName();
      var type = expression.getType();

      // Each parameter's position is the list size before it is added, so positions follow
      // declaration order. For arguments a and b, a gets 0 and b gets 1. An empty argument list
      // yields an empty parameter list.
      parameters.add(new OlapDeclaredFunctionParameter(parameters.size(), OlapFunctionArgumentType.create(functionName, name, type), name));
    }

    return parameters;
  }

}
