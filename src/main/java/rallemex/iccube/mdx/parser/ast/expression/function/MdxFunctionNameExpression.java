/*
 * Leaf node for a bare function name: a single identifier token serves as both first and last
 * token, and the node has no children.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

public class MdxFunctionNameExpression extends MdxExpression {

    private final CdMdxIdentifierToken name;

    public MdxFunctionNameExpression(CdMdxIdentifierToken name) {
        this.name = name;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return this.name;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return this.name;
    }

    public String getName() {
        // Returns the identifier text of the token, which toString also uses.
        return this.name.getIdentifier();
    }

    @Override
    public String toString() {
        return getName();
    }
}
