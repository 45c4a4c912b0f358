/*
 * Numeric literal node whose value() casts the stored token back to the double token type the
 * constructor accepts.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.token.CdMdxDoubleToken;

public class MdxDoubleLiteralExpression extends MdxLiteralExpression {

    public MdxDoubleLiteralExpression(CdMdxDoubleToken value) {
        super(value);
    }

    public double value() {
        return ((CdMdxDoubleToken)token).getValue();
    }
}
