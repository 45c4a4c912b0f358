/*
 * Compiles an MDX string literal into an instruction holding its text and source range, with no
 * context lookup or child compilation.
 */
package rallemex.iccube.olap.compiler.ast.literal;

import rallemex.iccube.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapStringLiteralInstr;

public class MdxStringLiteralExpressionCompiler
extends MdxEntityCompiler<MdxStringLiteralExpression> {

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxStringLiteralExpression mdx) {
        OlapInstrLocationRange range = createRange(mdx);
        // The parsed value is passed on with no processing of the text here.
        return new OlapStringLiteralInstr(range, mdx.value());
    }

}
