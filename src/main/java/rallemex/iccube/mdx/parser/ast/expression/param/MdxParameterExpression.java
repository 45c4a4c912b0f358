/*
 * Models a query parameter reference as a leaf node whose one parameter token gives its span, and
 * whose name comes from that token.
 */
package rallemex.iccube.mdx.parser.ast.expression.param;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxParameterToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

public class MdxParameterExpression extends MdxExpression {

    private final CdMdxParameterToken name;

    public MdxParameterExpression(CdMdxParameterToken name) {
        this.name = name;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return name;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return name;
    }

    public String getName() {
        return name.getName();
    }

    @Override
    public String toString() {
        // The token's own string form is prefixed with @; getName is not used here, so the two may
        // differ.
        return "@" + name;
    }
}
