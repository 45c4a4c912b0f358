/*
 * Drop statement for measures that adds nothing to the drop base, which holds the identifiers and
 * derives the span and children from them.
 */
package rallemex.iccube.mdx.parser.ast.expression.drop;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxDropMeasureStatementExpression extends MdxDropStatementExpression {
    public MdxDropMeasureStatementExpression(CdMdxToken dropToken, List<MdxIdentifierExpression> ids) {
        super(dropToken, ids);
    }
}
