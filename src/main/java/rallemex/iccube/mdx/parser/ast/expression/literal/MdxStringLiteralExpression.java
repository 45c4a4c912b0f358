/*
 * String literal node whose value() casts the stored token back to the string token type the
 * constructor takes.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.token.CdMdxStringToken;

public class MdxStringLiteralExpression extends MdxLiteralExpression {

    public MdxStringLiteralExpression(CdMdxStringToken value) {
        super(value);
    }

    public String value() {
        return ((CdMdxStringToken)token).getValue();
    }
}
