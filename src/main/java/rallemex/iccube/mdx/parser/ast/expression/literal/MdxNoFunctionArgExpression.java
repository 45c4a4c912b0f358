/*
 * Leaf placeholder node holding a token for its token range and a caller-supplied int index; it
 * has no children and always prints as NO-ARG.
 */
package rallemex.iccube.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

public class MdxNoFunctionArgExpression extends MdxExpression {
    private final CdMdxToken token;
    /**
     * Stored as given, with no range check, and exposed only through getIndex.
     */
    private final int index;

    public MdxNoFunctionArgExpression(CdMdxToken token, int index) {
        this.token = token;
        this.index = index;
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

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "NO-ARG";
    }
}
