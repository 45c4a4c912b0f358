/*
 * Compiles a named MDX script into an OlapScriptInstr. Each statement is compiled in order, and
 * the results are collected with the script name and source range.
 */
package rallemex.iccube.olap.compiler.ast.script;

import rallemex.iccube.mdx.parser.ast.expression.script.MdxScriptExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;

import java.util.ArrayList;
import java.util.List;

public class MdxScriptExpressionCompiler extends MdxEntityCompiler<MdxScriptExpression> {
    @Override
    protected OlapScriptInstr doCompile(OlapCompilationContext context, MdxScriptExpression mdx) {
        final List<OlapStatementInstr> statementInstrs = new ArrayList<>();
        final List<MdxStatementExpression> statements = mdx.getStatements();
        for (final MdxStatementExpression statement : statements) {
            // A statement whose compiled form is not an OlapStatementInstr fails here with a
            // ClassCastException.
            final OlapStatementInstr statementInstr = (OlapStatementInstr) context.compile(statement);
            statementInstrs.add(statementInstr);
        }

        // An empty statement list still yields a script instruction, one that holds no statements.
        return new OlapScriptInstr(createRange(mdx), mdx.getName(), statementInstrs);
    }
}
