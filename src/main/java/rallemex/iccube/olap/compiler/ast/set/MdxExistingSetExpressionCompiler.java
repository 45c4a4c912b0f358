/*
 * Compiles an MDX existing-set expression by compiling its single inner expression through the
 * shared context, then wrapping that instruction with the source range of the expression.
 */
package rallemex.iccube.olap.compiler.ast.set;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxExistingSetExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.set.OlapExistingSetInstr;

public class MdxExistingSetExpressionCompiler extends MdxEntityCompiler<MdxExistingSetExpression> {
    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxExistingSetExpression mdx) {
        MdxExpression expr = mdx.getExpr();
        // The inner expression is compiled first, so the wrapper receives a finished instruction.
        OlapInstr instr = context.compile(expr);
        return new OlapExistingSetInstr(createRange(mdx), instr);
    }
}
