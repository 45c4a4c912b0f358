/*
 * Drop statement for category members. It adds a flag recording whether the drop is
 * session-scoped; identifiers, span and children all come from the drop base.
 */
package rallemex.iccube.mdx.parser.ast.expression.drop;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxDropCategoryMemberStatementExpression extends MdxDropStatementExpression {
    private final boolean sessionScoped;

    public MdxDropCategoryMemberStatementExpression(CdMdxToken dropToken, boolean sessionScoped, List<MdxIdentifierExpression> ids) {
        super(dropToken, ids);
        this.sessionScoped = sessionScoped;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }
}
