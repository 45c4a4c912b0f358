/*
 * Authorization statement made of one token that denies perspectives; the same token is returned
 * as both first and last, giving a one-token span. No expression or children are exposed, and
 * copyForCurrent copies only the token, attaching the given MdxAuthorizationCurrent.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationDenyPerspectivesStatement extends MdxAuthorizationStatement {
    
    public MdxAuthorizationDenyPerspectivesStatement(CdMdxToken plusMinusToken) {
        super(plusMinusToken);
    }
    
    protected MdxAuthorizationDenyPerspectivesStatement(CdMdxToken plusMinusToken, MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return getFirstToken();
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here, this is a single token "deny perspectives" statement
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        // This throws on every call because this statement kind has no expression to hand out, so
        // callers must branch on the type first.
        throw new RuntimeException("internal error: inconsistent getMdxExpression usage for deny perspectives authorization");
    }
    
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationDenyPerspectivesStatement(plusMinusToken, current);
    }

}
