/*
 * Wraps an already parsed binary operator expression as a visibility statement, taking its whole
 * source span from that expression.
 */
package rallemex.iccube.mdx.parser.ast.expression.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;

/**
 * Visibility statement chaining several operands, e.g. "+[Dim] - [Dim].[Hierarchy]".
 */
public class MdxPerspectiveBinaryStatement extends MdxPerspectiveVisibilityStatement {

    private final MdxBinaryOperatorCallExpression expression;

    public MdxPerspectiveBinaryStatement(MdxBinaryOperatorCallExpression expression) {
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

    public MdxBinaryOperatorCallExpression getBinaryExpression() {
        return expression;
    }
}
