package rallemex.iccube.mdx.parser.ast.expression.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a parsed perspective definition: its statements in source order. The parser only builds
 * it with at least one statement.
 */
public class MdxPerspectiveExpression extends MdxExpression {

    private final List<MdxPerspectiveStatement> statements;

    /**
     * The list is not copied, so later changes by the caller show here.
     */
    public MdxPerspectiveExpression(List<MdxPerspectiveStatement> statements) {
        this.statements = statements;
    }

    @Override
    public CdMdxToken getFirstToken() {
        // An empty list would make this and doGetLastToken throw IndexOutOfBoundsException.
        return statements.get(0).getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return statements.get(statements.size() - 1).getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Statements are reached through getStatements(), not through the generic child list.
        return new ArrayList<>();
    }

    public List<MdxPerspectiveStatement> getStatements() {
        return statements;
    }
}
