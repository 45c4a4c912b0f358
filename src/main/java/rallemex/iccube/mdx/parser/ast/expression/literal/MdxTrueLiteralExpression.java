/*
 * Boolean true literal; its type is all it adds to the base literal node.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;

public class MdxTrueLiteralExpression extends MdxLiteralExpression {
    public MdxTrueLiteralExpression(CdMdxToken token) {
        super(token);
    }
}
