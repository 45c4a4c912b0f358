/*
 * Integer literal node; value() casts the stored token back to the long token its constructor
 * takes.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.token.CdMdxLongToken;

public class MdxLongLiteralExpression extends MdxLiteralExpression {

    public MdxLongLiteralExpression(CdMdxLongToken value) {
        super(value);
    }

    public long value() {
        return ((CdMdxLongToken)token).getValue();
    }
}
