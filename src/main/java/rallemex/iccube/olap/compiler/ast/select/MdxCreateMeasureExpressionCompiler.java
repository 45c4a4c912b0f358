/*
 * Compiles a measure declared in a SELECT into an OlapCreateMeasureSelectInstr. The formula is
 * compiled through the context and the cell properties through the shared properties helper.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasure;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapCreateMeasureSelectInstr;

public class MdxCreateMeasureExpressionCompiler extends MdxEntityCompiler<MdxSelectMeasure> {
    @Override
    public OlapCreateMeasureSelectInstr doCompile(OlapCompilationContext context, MdxSelectMeasure mdx) {
        final MdxIdentifierExpression identifierExpression = mdx.getId();

        final OlapEntityIdentifier id = createOlapIdentifier(identifierExpression);
        final OlapInstr formula = context.compile(mdx.getFormula());
        // The properties helper receives the identifier's string form, while the instruction takes
        // its name from getMeasureName rather than from the identifier.
        final OlapCellProperties properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(context, id.asString(), mdx.getProperties());

        // Unlike a calculated member, a measure passes no anchor and no declaration order, only
        // the two ranges, the select-level flag, the name, the formula and the properties.
        return new OlapCreateMeasureSelectInstr(
                createRange(identifierExpression),
                createRange(mdx),
                mdx.isDefinedAtSelectLevel(),
                mdx.getMeasureName(),
                formula,
                properties);
    }
}
