/*
 * Boolean false literal; it adds nothing to the base literal node but its type.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;

public class MdxFalseLiteralExpression extends MdxLiteralExpression {
    public MdxFalseLiteralExpression(CdMdxToken token) {
        super(token);
    }
}
