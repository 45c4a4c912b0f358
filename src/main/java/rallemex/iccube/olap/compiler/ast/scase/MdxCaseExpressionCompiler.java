/*
 * Shared helpers for compiling MDX CASE expressions into evaluation instructions. Subclasses call
 * compileWhenThens and compileElse from their doCompile and wrap the results in a case
 * instruction.
 */
package rallemex.iccube.olap.compiler.ast.scase;

import rallemex.iccube.mdx.parser.ast.expression.scase.MdxCaseExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class MdxCaseExpressionCompiler<ENTITY extends MdxCaseExpression> extends MdxEntityCompiler<ENTITY> {
    protected static List<OlapCaseInstr.WhenThen> compileWhenThens(OlapCompilationContext context, MdxCaseExpression mdx) {
        final List<OlapCaseInstr.WhenThen> whenThen = new ArrayList<>();
        final List<MdxCaseExpression.WhenThen> caseWhenThens = mdx.getWhenThens();
        for (final MdxCaseExpression.WhenThen caseWhenThen : caseWhenThens) {
            // WHEN is compiled before THEN for each pair, and the pairs are added in the parsed
            // order. An empty pair list yields an empty list.
            final OlapInstr when = context.compile(caseWhenThen.when);
            final OlapInstr then = context.compile(caseWhenThen.then);

            whenThen.add(new OlapCaseInstr.WhenThen(when, then));
        }

        return whenThen;
    }

    @Nullable
    protected static OlapInstr compileElse(OlapCompilationContext context, MdxCaseExpression mdx) {
        // A missing ELSE gives null rather than an instruction, and callers pass that null
        // straight into the case instruction.
        if (mdx.getElseResult() != null) {
            return context.compile(mdx.getElseResult());
        }

        return null;
    }
}
