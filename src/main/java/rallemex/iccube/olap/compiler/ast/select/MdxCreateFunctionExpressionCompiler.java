/*
 * Compiles the function declarations of a SELECT into an array of OlapCreateFunctionSelectInstr,
 * one entry per declaration in list order. For each declaration, the argument names are turned
 * into declared parameters and registered on the context as the current declared function. The
 * body is then compiled and the registration cleared. A null or empty list gives an empty array.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateStatementCompiler;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapCreateFunctionSelectInstr;

import java.util.List;

public class MdxCreateFunctionExpressionCompiler {
    public OlapCreateFunctionSelectInstr[] compile(OlapCompilationContext context, List<MdxSelectFunction> clauses) {
        if (clauses == null || clauses.isEmpty()) {
            return new OlapCreateFunctionSelectInstr[0];
        }

        final OlapCreateFunctionSelectInstr[] instrs = new OlapCreateFunctionSelectInstr[clauses.size()];

        for (int idx = 0; idx < instrs.length; idx++) {
            final MdxSelectFunction functionExpression = clauses.get(idx);

            final String name = functionExpression.getName().getLastPartAsString();
            final boolean constant = functionExpression.isConstant();
            final boolean staticEvaluation = functionExpression.isStatic();
            final boolean cached = functionExpression.isCached();

            final List<OlapDeclaredFunctionParameter> argNames = MdxCreateStatementCompiler.asDeclaredFunctionParameters(name, functionExpression.getArgNameExpressions());

            try {
                // The declared function is set on the context only while the body compiles. The
                // finally block resets it even when compiling throws, so the next declaration
                // starts without it.
                context.setDeclaredFunction(name, argNames);
                final OlapInstr body = context.compile(functionExpression.getBody());

                instrs[idx] =
                        new OlapCreateFunctionSelectInstr(
                                MdxEntityCompiler.createRange(functionExpression.getName()),
                                MdxEntityCompiler.createRange(functionExpression),
                                constant, staticEvaluation, name, argNames, body, cached);
            } finally {
                context.resetDeclaredFunction();
            }
        }

        return instrs;
    }
}
