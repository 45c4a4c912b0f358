/*
 * Null literal node; it carries only its token, through the base literal class.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;

public class MdxNullLiteralExpression extends MdxLiteralExpression {
    public MdxNullLiteralExpression(CdMdxToken token) {
        super(token);
    }
}
