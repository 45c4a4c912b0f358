/*
 * Compiles an MDX integer literal into an instruction holding its long value and source range,
 * with no context lookup or child compilation.
 */
package rallemex.iccube.olap.compiler.ast.literal;

import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapLongLiteralInstr;

public class MdxLongLiteralExpressionCompiler
extends MdxEntityCompiler<MdxLongLiteralExpression> {

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxLongLiteralExpression mdx) {
        OlapInstrLocationRange range = createRange(mdx);
        // The parsed value is passed on with no conversion here.
        return new OlapLongLiteralInstr(range, mdx.value());
    }

}
