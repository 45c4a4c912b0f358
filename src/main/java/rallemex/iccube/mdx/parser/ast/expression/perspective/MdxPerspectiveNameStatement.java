package rallemex.iccube.mdx.parser.ast.expression.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

/**
 * Rename statement: "rename from AS to", where the new name is a single name part.
 */
public class MdxPerspectiveNameStatement extends MdxPerspectiveStatement {

    private final CdMdxRegularIdentifierToken name;
    private final MdxIdentifierExpression to;
    private final MdxIdentifierExpression from;

    /**
     * The argument order is (keyword, to, from), while the source order is "from AS to".
     */
    public MdxPerspectiveNameStatement(CdMdxRegularIdentifierToken name, MdxIdentifierExpression to, MdxIdentifierExpression from) {
        this.name = name;
        this.to = to;
        this.from = from;
    }

    /**
     * The "rename" keyword starts the statement.
     */
    @Override
    public CdMdxToken getFirstToken() {
        return name;
    }

    /**
     * The new name ends the statement.
     */
    @Override
    public CdMdxToken getLastToken() {
        // The last token comes from "to" because the new name follows AS in the source.
        return to.getLastToken();
    }

    public MdxIdentifierExpression getTo() {
        return to;
    }

    public MdxIdentifierExpression getFrom() {
        return from;
    }
}
