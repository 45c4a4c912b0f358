/*
 * Wraps an identifier node read as a cube name followed by a measure group name, and delegates the
 * token range, children and text to it. Both getters index the part list directly, with no size
 * check.
 */
package rallemex.iccube.mdx.parser.ast.expression.id;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxQualifiedMeasureGroupNameIdentifierExpression extends MdxExpression {
    private final MdxIdentifierExpression underlying;

    public MdxQualifiedMeasureGroupNameIdentifierExpression(MdxIdentifierExpression underlying) {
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

    public String getCubeName() {
        List<CdMdxIdentifierToken> parts = underlying.getParts();
        // Requires at least one part; otherwise List.get throws IndexOutOfBoundsException.
        String cube = parts.get(0).getIdentifier();
        return cube;
    }

    public String getMeasureGroupName() {
        List<CdMdxIdentifierToken> parts = underlying.getParts();
        // Requires at least two parts: Sales.Orders gives Orders, and a single-part identifier
        // throws IndexOutOfBoundsException.
        String measureGroup = parts.get(1).getIdentifier();
        return measureGroup;
    }

    @Override
    public String toString() {
        return underlying.toString();
    }
}
