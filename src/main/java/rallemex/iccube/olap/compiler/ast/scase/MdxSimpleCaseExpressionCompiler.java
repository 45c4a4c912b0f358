/*
 * Compiles a simple CASE, which has an input expression matched against each WHEN, into an
 * OlapSwitchCaseInstr.
 */
package rallemex.iccube.olap.compiler.ast.scase;

import rallemex.iccube.mdx.parser.ast.expression.scase.MdxSimpleCaseExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;
import rallemex.iccube.olap.eval.scase.OlapSwitchCaseInstr;

import java.util.List;

public class MdxSimpleCaseExpressionCompiler extends MdxCaseExpressionCompiler<MdxSimpleCaseExpression> {
    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxSimpleCaseExpression mdx) {
        // The input is compiled once and kept apart from the pairs, whose WHEN values are compiled
        // as plain instructions. Matching them against the input is therefore left to the switch
        // instruction.
        final OlapInstr caseInput = context.compile(mdx.getInput());
        final List<OlapCaseInstr.WhenThen> whenThens = compileWhenThens(context, mdx);
        final OlapInstr caseElse = compileElse(context, mdx);
        return new OlapSwitchCaseInstr(createRange(mdx), caseInput, whenThens, caseElse);
    }
}
