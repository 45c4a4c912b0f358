/*
 * Ties the keyword token to the identifier of the default member, and spans from that keyword to
 * the identifier's last token.
 */
package rallemex.iccube.mdx.parser.ast.expression.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

/**
 * Default member statement: "default member".
 */
public class MdxPerspectiveDefaultStatement extends MdxPerspectiveStatement {

    /**
     * Kept only to give the start of the span; no getter returns it.
     */
    private final CdMdxRegularIdentifierToken name;
    private final MdxIdentifierExpression defaultMember;

    public MdxPerspectiveDefaultStatement(CdMdxRegularIdentifierToken name, MdxIdentifierExpression defaultMember) {
        this.name = name;
        this.defaultMember = defaultMember;
    }

    /**
     * The "default" keyword starts the statement.
     */
    @Override
    public CdMdxToken getFirstToken() {
        return name;
    }

    @Override
    public CdMdxToken getLastToken() {
        // The member identifier ends the statement.
        return defaultMember.getLastToken();
    }

    public MdxIdentifierExpression getDefaultMember() {
        return defaultMember;
    }
}
