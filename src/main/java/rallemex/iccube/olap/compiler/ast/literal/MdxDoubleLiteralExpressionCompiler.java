/*
 * Compiles an MDX double literal into an instruction holding its value and source range, with no
 * context lookup or child compilation.
 */
package rallemex.iccube.olap.compiler.ast.literal;

import rallemex.iccube.mdx.parser.ast.expression.literal.MdxDoubleLiteralExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapDoubleLiteralInstr;

public class MdxDoubleLiteralExpressionCompiler
extends MdxEntityCompiler<MdxDoubleLiteralExpression> {

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxDoubleLiteralExpression mdx) {
        OlapInstrLocationRange range = createRange(mdx);
        // The parsed value is passed on with no conversion here.
        return new OlapDoubleLiteralInstr(range, mdx.value());
    }

}
