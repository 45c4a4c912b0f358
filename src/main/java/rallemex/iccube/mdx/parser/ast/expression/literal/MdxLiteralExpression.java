/*
 * Abstract base for literal leaf nodes: it stores one token, returns it as both the first and last
 * token, and prints it through toString; there are no children.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

public abstract class MdxLiteralExpression extends MdxExpression {

    /**
     * Protected so that subclasses can cast it back to the token type their constructors require.
     */
    protected final CdMdxToken token;

    public MdxLiteralExpression(CdMdxToken token) {
        this.token = token;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return token;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return token;
    }

    @Override
    public String toString() {
        return String.valueOf(token);
    }
}
