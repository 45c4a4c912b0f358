/*
 * Compiles a method call or field access on an object expression into one
 * OlapJavaObjectMethodCallInstr. The receiver expression is compiled through the context first,
 * then the call arguments, and both are passed along with the source range, the bare method name
 * and the field flag.
 */
package rallemex.iccube.olap.compiler.ast.method;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxObjectMethodCallExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.method.OlapJavaObjectMethodCallInstr;
import rallemex.iccube.olap.eval.method.OlapMethodCallArgInstr;

public class MdxObjectMethodCallExpressionCompiler extends MdxEntityCompiler<MdxObjectMethodCallExpression> {
    @Override
    @SuppressWarnings("ConstantConditions")
    protected OlapInstr doCompile(OlapCompilationContext context, MdxObjectMethodCallExpression mdx) {
        MdxExpression currentObject = mdx.getThisObject();
        OlapInstr thisObject = context.compile(currentObject);

        OlapMethodCallArgInstr[] args = compileMethodCallArgs(context, mdx);
        // The name is passed as a plain string taken from the method name node, together with
        // isField(), so one instruction type covers both field reads and method calls.
        return new OlapJavaObjectMethodCallInstr(createRange(mdx),
            thisObject,
            mdx.getMethodName().getName(),
            mdx.isField(),
            args);
    }
}
