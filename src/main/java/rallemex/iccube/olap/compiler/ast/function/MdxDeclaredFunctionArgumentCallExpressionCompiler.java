/*
 * Compiles a reference to a declared function's argument into an instruction, after cross-checking
 * that reference against the compilation context. The parameter is looked up by name; then the
 * context's current function name, the parameter's name and the parameter's index must all agree
 * with what the parsed expression recorded. Any mismatch throws a RuntimeException marked as an
 * internal error. Only after every check passes are the reference's own arguments compiled and the
 * instruction built.
 */
package rallemex.iccube.olap.compiler.ast.function;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxDeclaredFunctionArgumentCallExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.function.OlapDeclaredFunctionArgumentCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxDeclaredFunctionArgumentCallExpressionCompiler
extends MdxEntityCompiler<MdxDeclaredFunctionArgumentCallExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxDeclaredFunctionArgumentCallExpression mdx) {
    String declaredFunctionName = mdx.getDeclaredFunctionName();
    String paramName = mdx.getDeclaredFunctionArgumentName();
    int paramIndex = mdx.getDeclaredFunctionArgumentIndex();
    // The lookup uses the name only, so the function-name and index checks below catch a
    // same-named parameter that belongs to another declaration or another position.
    OlapDeclaredFunctionParameter param = context.getDeclaredFunctionParameter(paramName);
    if (param == null) {
      throw new RuntimeException(
        "internal error : missing declared function [" + declaredFunctionName + "] parameter [" + paramIndex + "/" + paramName + "]"
      );
    }

    String declaredFunctionName_ = context.getDeclaredFunctionName();
    // A null here means the context is not compiling a declared function. The check must precede
    // the equals call, which would otherwise fail on null.
    if (declaredFunctionName_ == null) {
      throw new RuntimeException(
        "internal error : missing declared function [" + declaredFunctionName + "]"
      );
    }
    if (!declaredFunctionName_.equals(declaredFunctionName)) {
      throw new RuntimeException(
        "internal error : inconsistent declared function name [" + declaredFunctionName + "/ " + declaredFunctionName_ + "]"
      );
    }

    String paramName_ = param.getName();
    if (!paramName_.equals(paramName)) {
      throw new RuntimeException(
        "internal error : inconsistent declared function [" + declaredFunctionName + "/ " + declaredFunctionName_ + "]"
          + " parameter name [" + paramName + "/" + paramName_ + "]"
      );
    }

    int paramIndex_ = param.getIndex();
    // Example: a parameter parsed at index 1 but registered at index 2 is reported as "[1/2]",
    // with the expression's value first and the context's second.
    if (paramIndex_ != paramIndex) {
      throw new RuntimeException(
        "internal error : inconsistent declared function [" + declaredFunctionName + "/ " + declaredFunctionName_ + "]"
          + " parameter index [" + paramIndex + "/" + paramIndex_ + "]"
      );
    }

    // No function object is supplied, the same way the declared-function path of the call compiler
    // compiles its arguments.
    OlapInstr[] args = compileArgs(context, null, mdx.getArgs());

    return new OlapDeclaredFunctionArgumentCallInstr(
      createRange(mdx),
      declaredFunctionName,
      param,
      args
    );
  }

}
