/*
 * Wraps an already parsed unary operator expression as a visibility statement, taking its whole
 * source span from that expression.
 */
package rallemex.iccube.mdx.parser.ast.expression.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;

/**
 * Visibility statement with a single operand, e.g. "+[Dim]" or "-[Dim].[Hierarchy]".
 */
public class MdxPerspectiveUnaryStatement extends MdxPerspectiveVisibilityStatement {

    private final MdxUnaryOperatorCallExpression expression;

    public MdxPerspectiveUnaryStatement(MdxUnaryOperatorCallExpression expression) {
        this.expression = expression;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return expression.getFirstToken();
    }

    @Override
    public CdMdxToken getLastToken() {
        return expression.getLastToken();
    }

    public MdxUnaryOperatorCallExpression getUnaryExpression() {
        return expression;
    }
}
