/*
 * Deny rule for reporting data sources, held as a single token that serves as both ends of the
 * statement's span. Like the other single-token deny rules, it has no MDX expression: no children
 * are added and getMdxExpression throws. copyForCurrent returns a new instance with the same token
 * and the supplied current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationDenyReportingDataSourcesStatement extends MdxAuthorizationStatement {
    
    public MdxAuthorizationDenyReportingDataSourcesStatement(CdMdxToken plusMinusToken) {
        super(plusMinusToken);
    }
    
    protected MdxAuthorizationDenyReportingDataSourcesStatement(CdMdxToken plusMinusToken, MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
    }
    
    /**
     * The one stored token marks both ends of the span.
     */
    @Override
    public CdMdxToken getLastToken() {
        return getFirstToken();
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here, this is a single token "deny reporting datasources" statement
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        throw new RuntimeException("internal error: inconsistent getMdxExpression usage for deny reporting datasources authorization");
    }
    
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationDenyReportingDataSourcesStatement(plusMinusToken, current);
    }

}
