/*
 * Compiles a named set declared in a SELECT into an OlapCreateSetSelectInstr. Only the formula is
 * compiled; the cube name, set name, dynamic-evaluation flag and the declaration's MDX text are
 * passed through unchanged.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapCreateSetSelectInstr;

public class MdxCreateSetSelectExpressionCompiler extends MdxEntityCompiler<MdxSelectNamedSet> {
    @Override
    public OlapCreateSetSelectInstr doCompile(OlapCompilationContext context, MdxSelectNamedSet setExpression) {
        final String cube = setExpression.getCubeName();
        final String name = setExpression.getSetName();
        final OlapInstr formula = context.compile(setExpression.getFormula());

        // The declaration's MDX text is passed alongside the compiled formula, so the instruction
        // holds both forms.
        return new OlapCreateSetSelectInstr(createRange(setExpression), cube, name, setExpression.isDynamicEvaluation(), setExpression.getMdx(), formula);
    }
}
