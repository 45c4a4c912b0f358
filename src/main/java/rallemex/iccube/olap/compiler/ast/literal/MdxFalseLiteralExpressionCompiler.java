/*
 * Compiles an MDX FALSE literal into a constant instruction that carries only its source range.
 */
package rallemex.iccube.olap.compiler.ast.literal;

import rallemex.iccube.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapFalseLiteralInstr;

public class MdxFalseLiteralExpressionCompiler
extends MdxEntityCompiler<MdxFalseLiteralExpression> {

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxFalseLiteralExpression mdx) {
        OlapInstrLocationRange range = createRange(mdx);
        // No value is stored: the instruction type alone stands for false, and the context is not
        // used.
        return new OlapFalseLiteralInstr(range);
    }

}
