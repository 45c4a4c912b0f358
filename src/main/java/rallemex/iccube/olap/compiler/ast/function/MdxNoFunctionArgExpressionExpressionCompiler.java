/*
 * Compiles the placeholder for an omitted function argument into a missing-argument instruction
 * that carries only its source range, without consulting the context.
 */
package rallemex.iccube.olap.compiler.ast.function;

import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNoFunctionArgExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.select.OlapMissingArgInstr;

public class MdxNoFunctionArgExpressionExpressionCompiler
extends MdxEntityCompiler<MdxNoFunctionArgExpression> {

    @Override
    public OlapMissingArgInstr doCompile(OlapCompilationContext context, MdxNoFunctionArgExpression mdx) {
        return new OlapMissingArgInstr(createRange(mdx));
    }

}
