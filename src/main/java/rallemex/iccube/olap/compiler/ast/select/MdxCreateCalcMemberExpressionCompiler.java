/*
 * Compiles a calculated member declared in a SELECT into an OlapCreateCalcMemberSelectInstr.
 * doCompile derives the member identifier and its anchor, the path the member is placed under. It
 * compiles the formula through the context and compiles the cell properties with the shared
 * helper, keyed by the identifier string. The last identifier part becomes the member name.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapCreateCalcMemberSelectInstr;

public class MdxCreateCalcMemberExpressionCompiler extends MdxEntityCompiler<MdxSelectCalcMember> {
    @Override
    public OlapCreateCalcMemberSelectInstr doCompile(OlapCompilationContext context, MdxSelectCalcMember mdx) {
        final MdxIdentifierExpression identifierExpression = mdx.getId();

        final OlapEntityIdentifier id = createOlapIdentifier(identifierExpression);
        final OlapEntityIdentifier anchorId = createAnchorId(context, mdx);
        final OlapInstr formula = context.compile(mdx.getFormula());
        final OlapCellProperties properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(context, id.asString(), mdx.getProperties());
        final String cmemberName = identifierExpression.getLastPartAsString();

        // Two ranges are passed: one for the identifier alone and one for the whole declaration,
        // along with the select-level flag and declaration order.
        return new OlapCreateCalcMemberSelectInstr(
                createRange(identifierExpression),
                createRange(mdx),
                mdx.isDefinedAtSelectLevel(),
                mdx.getDeclarationOrder(),
                identifierExpression,
                cmemberName,
                anchorId,
                formula,
                properties);
    }

    /**
     * A one-part identifier is anchored under Measures. A longer one is anchored at every part
     * except the last; for example, [Geo].[Europe].[Nordic] has three parts, and subIdentifier(0,
     * 2) gives the anchor [Geo].[Europe].
     */
    private OlapEntityIdentifier createAnchorId(OlapCompilationContext context, MdxSelectCalcMember cmember) {
        final MdxIdentifierExpression mdxId = cmember.getId();

        final OlapEntityIdentifier anchorId;
        if (mdxId.getPartCount() == 1) {
            // Measures
            anchorId = createOlapMeasuresIdentifier();
        } else {
            final MdxIdentifierExpression anchorMdxId = mdxId.subIdentifier(0, mdxId.getPartCount() - 1);
            anchorId = createOlapIdentifier(anchorMdxId);
        }

        return anchorId;
    }
}
