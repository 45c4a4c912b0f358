/*
 * Compiles an expression that names its result as a set into an OlapAsNamedSetInstr holding the
 * compiled inner expression and that name.
 */
package rallemex.iccube.olap.compiler.ast.literal;

import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxAsNamedSetExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapAsNamedSetInstr;

public class MdxAsNamedSetExpressionCompiler
extends MdxEntityCompiler<MdxAsNamedSetExpression> {

    @Override
    protected OlapAsNamedSetInstr doCompile(OlapCompilationContext context, MdxAsNamedSetExpression mdx) {
        MdxIdentifierExpression namedSetIdExpr = mdx.getNamedSetId();
        // Only the first part of the named set identifier becomes the name; any further parts are
        // ignored.
        String name = namedSetIdExpr.getParts().get(0).getIdentifier();
        OlapInstr expr = context.compile(mdx.getExpr());
        return new OlapAsNamedSetInstr(createRange(mdx), expr, name);
    }

}
