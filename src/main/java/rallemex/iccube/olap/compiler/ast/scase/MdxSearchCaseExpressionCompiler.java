/*
 * Compiles a searched CASE, whose WHEN clauses are conditions with no input value, into an
 * OlapSearchCaseInstr by reusing the shared WHEN/THEN and ELSE helpers.
 */
package rallemex.iccube.olap.compiler.ast.scase;

import rallemex.iccube.mdx.parser.ast.expression.scase.MdxSearchCaseExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;
import rallemex.iccube.olap.eval.scase.OlapSearchCaseInstr;

import java.util.List;

public class MdxSearchCaseExpressionCompiler extends MdxCaseExpressionCompiler<MdxSearchCaseExpression> {
    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxSearchCaseExpression mdx) {
        final List<OlapCaseInstr.WhenThen> whenThens = compileWhenThens(context, mdx);
        final OlapInstr caseElse = compileElse(context, mdx);
        // The range covers the whole CASE node, and caseElse is null when no ELSE was written.
        return new OlapSearchCaseInstr(createRange(mdx), whenThens, caseElse);
    }
}
