/*
 * Leaf expression node wrapping a single token that is both its first and last token, with an
 * empty child list and the token's text as its own.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

public class MdxCubeExpression extends MdxExpression {

    protected final CdMdxToken token;

    public MdxCubeExpression(CdMdxToken token) {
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
        // String.valueOf turns a null token into the text null rather than throwing.
        return String.valueOf(token);
    }
}
