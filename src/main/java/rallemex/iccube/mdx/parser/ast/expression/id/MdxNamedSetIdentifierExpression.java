/*
 * Wraps a plain identifier node to mark it as a named set reference and reads the cube and set
 * names from its parts. The token range, children and text all come from the wrapped node.
 */
package rallemex.iccube.mdx.parser.ast.expression.id;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxNamedSetIdentifierExpression extends MdxExpression {
    private final MdxIdentifierExpression underlying;

    public MdxNamedSetIdentifierExpression(MdxIdentifierExpression underlying) {
        this.underlying = underlying;
    }

    public MdxIdentifierExpression getUnderlying() {
        return underlying;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return underlying.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return underlying.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        return underlying.getChildren();
    }


    @Nullable
    public String getCubeName() {
        // With two or more parts the first is the cube, so Sales.TopTen gives Sales; a single part
        // has no cube and yields null.
        List<CdMdxIdentifierToken> parts = underlying.getParts();
        if(parts.size() > 1) {
            String cube = parts.get(0).getIdentifier();
            return cube;
        }
        return null;
    }

    public String getSetName() {
        List<CdMdxIdentifierToken> parts = underlying.getParts();
        // With several parts the second is the set name and any further parts are ignored. A
        // single part is the set name itself, and an empty part list throws
        // IndexOutOfBoundsException.
        if(parts.size() > 1) {
            String set = parts.get(1).getIdentifier();
            return set;
        }
        String set = parts.get(0).getIdentifier();
        return set;
    }

    @Override
    public String toString() {
        return underlying.toString();
    }
}
