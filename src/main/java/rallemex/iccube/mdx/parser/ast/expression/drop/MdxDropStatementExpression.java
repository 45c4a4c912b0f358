/*
 * Shared base for drop statements, holding a leading keyword token and a list of identifiers to
 * drop. The keyword gives the first token and the last identifier gives the last token. The
 * identifiers, in order, form the children.
 */
package rallemex.iccube.mdx.parser.ast.expression.drop;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.ArrayList;
import java.util.List;

public abstract class MdxDropStatementExpression extends MdxStatementExpression {
    private final CdMdxToken createToken;
    private final List<MdxIdentifierExpression> ids;

    public MdxDropStatementExpression(CdMdxToken createToken, List<MdxIdentifierExpression> ids) {
        this.createToken = createToken;
        this.ids = ids;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return createToken;
    }

    /**
     * Gets last token of ast expression.
     *
     * @return {@link CdMdxToken} - the last token of the last identifier.
     */
    @Override
    protected CdMdxToken doGetLastToken() {
        // Needs at least one identifier, since an empty list makes get(-1) throw
        // IndexOutOfBoundsException. A subclass built with no identifiers must override this
        // method.
        MdxIdentifierExpression lastId = ids.get(ids.size() - 1);
        return lastId.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        // A fresh list on each call, typed as MdxExpression, so changes to it do not reach ids.
        List<MdxExpression> children = new ArrayList<>();
        for (MdxIdentifierExpression id : ids) {
            children.add(id);
        }
        return children;
    }

    public List<MdxIdentifierExpression> getIds() {
        return ids;
    }
}
