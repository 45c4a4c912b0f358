/*
 * Compiles an MDX TRUE literal into a constant instruction that carries only its source range.
 */
package rallemex.iccube.olap.compiler.ast.literal;

import rallemex.iccube.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapTrueLiteralInstr;

public class MdxTrueLiteralExpressionCompiler
extends MdxEntityCompiler<MdxTrueLiteralExpression> {

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxTrueLiteralExpression mdx) {
        OlapInstrLocationRange range = createRange(mdx);
        // No value is stored: the instruction type alone stands for true, and the context is not
        // used.
        return new OlapTrueLiteralInstr(range);
    }

}
