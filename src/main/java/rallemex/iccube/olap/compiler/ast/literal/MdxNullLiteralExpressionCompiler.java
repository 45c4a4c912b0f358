/*
 * Compiles an MDX NULL literal into a constant instruction that carries only its source range.
 */
package rallemex.iccube.olap.compiler.ast.literal;

import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNullLiteralExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapNullLiteralInstr;

public class MdxNullLiteralExpressionCompiler
extends MdxEntityCompiler<MdxNullLiteralExpression> {

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxNullLiteralExpression mdx) {
        OlapInstrLocationRange range = createRange(mdx);
        // No value is stored: the instruction type alone stands for null, and the context is not
        // used.
        return new OlapNullLiteralInstr(range);
    }

}
