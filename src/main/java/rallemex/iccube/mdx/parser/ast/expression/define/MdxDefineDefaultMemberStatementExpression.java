/*
 * AST node for a statement that starts with a keyword token, which goes to the parent, and names a
 * single identifier. That identifier is its only child and also supplies its last token.
 */
package rallemex.iccube.mdx.parser.ast.expression.define;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxDefineDefaultMemberStatementExpression extends MdxCreateStatementExpression {
    private final MdxIdentifierExpression id;

    public MdxDefineDefaultMemberStatementExpression(CdMdxToken defineToken, MdxIdentifierExpression id) {
        super(defineToken);
        this.id = id;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // The node's span ends where the identifier ends; the first token comes from the
        // superclass.
        return id.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        // A fresh list is built on each call, so changing it does not affect the node.
        List<MdxExpression> children = new ArrayList<>();
        children.add(id);
        return children;
    }

    public MdxIdentifierExpression getId() {
        return id;
    }
}
