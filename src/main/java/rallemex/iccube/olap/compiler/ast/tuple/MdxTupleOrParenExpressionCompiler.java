/*
 * Compiles an MDX tuple-or-parenthesis expression: each inner expression is compiled through the
 * context, and the instructions are passed, in source order and with the expression's range, to a
 * single tuple-or-paren instruction.
 */
package rallemex.iccube.olap.compiler.ast.tuple;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.tuple.MdxTupleOrParenExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.tuple.OlapTupleOrParenInstr;

import java.util.List;

public class MdxTupleOrParenExpressionCompiler extends MdxEntityCompiler<MdxTupleOrParenExpression> {
    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxTupleOrParenExpression mdx) {
        List<MdxExpression> exprs = mdx.getExprs();
        // Slot idx holds the compiled form of exprs idx, so operands keep their written order;
        // zero expressions give an empty array rather than null.
        OlapInstr[] instrs = new OlapInstr[exprs.size()];
        for (int idx = 0; idx < exprs.size(); idx++) {
            MdxExpression expr = exprs.get(idx);
            OlapInstr instr = context.compile(expr);
            instrs[idx] = instr;
        }
        return new OlapTupleOrParenInstr(createRange(mdx), instrs);
    }
}
