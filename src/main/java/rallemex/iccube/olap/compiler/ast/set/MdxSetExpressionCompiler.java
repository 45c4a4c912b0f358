/*
 * Compiles an MDX set expression by compiling each member expression through the compilation
 * context and collecting the results, in order, into one set instruction tagged with the
 * expression's source range.
 */
package rallemex.iccube.olap.compiler.ast.set;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.set.OlapSetInstr;

import java.util.List;

public class MdxSetExpressionCompiler extends MdxEntityCompiler<MdxSetExpression> {
    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxSetExpression mdx) {
        List<MdxExpression> exprs = mdx.getExprs();
        // The array has the list's size, so an empty set gives an empty array, not null; slot idx
        // holds the compiled form of exprs idx, keeping the written order.
        OlapInstr[] instrs = new OlapInstr[exprs.size()];
        for (int idx = 0; idx < exprs.size(); idx++) {
            MdxExpression expr = exprs.get(idx);
            OlapInstr instr = context.compile(expr);
            instrs[idx] = instr;
        }
        return new OlapSetInstr(createRange(mdx), instrs);
    }
}
