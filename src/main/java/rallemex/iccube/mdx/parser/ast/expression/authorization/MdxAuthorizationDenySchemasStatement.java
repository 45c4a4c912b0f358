/*
 * Single-token deny rule for schemas, built on MdxAuthorizationSchemaStatement with a null name in
 * both constructors. Because no name is held, both getName and getMdxExpression throw, and the
 * token alone forms the span. copyForCurrent rebuilds the statement with the same token, a null
 * name and the given current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationDenySchemasStatement extends MdxAuthorizationSchemaStatement {
    
    public MdxAuthorizationDenySchemasStatement(CdMdxToken plusMinusToken) {
        super(plusMinusToken, null);
    }
    
    protected MdxAuthorizationDenySchemasStatement(CdMdxToken plusMinusToken, MdxAuthorizationCurrent current) {
        super(plusMinusToken, null, current);
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return getFirstToken();
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here, this is a single token "deny schemas" statement
    }
    
    /**
     * Overrides the schema-name accessor because the name handed to the base is always null here.
     */
    @Override
    public String getName() {
        throw new RuntimeException("internal error: inconsistent getName usage for deny schemas authorization");
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        throw new RuntimeException("internal error: inconsistent getMdxExpression usage for deny schemas authorization");
    }
    
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationDenySchemasStatement(plusMinusToken, current);
    }

}
