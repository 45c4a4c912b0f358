/*
 * Authorization statement that sets a default member given as an identifier expression, with the
 * span ending at that identifier's last token. Unlike the single-token and cube statements, it
 * does hand out an expression: the identifier itself.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxAuthorizationDefaultMemberStatement extends MdxAuthorizationStatement {
    
    private MdxIdentifierExpression name;
    
    public MdxAuthorizationDefaultMemberStatement(CdMdxToken plusMinusToken, MdxIdentifierExpression name) {
        super(plusMinusToken);
        this.name = name;
    }
    
    protected MdxAuthorizationDefaultMemberStatement(CdMdxToken plusMinusToken, MdxIdentifierExpression name, MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
        this.name = name;
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return name.getLastToken();
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here, the name is returned by getMdxExpression()
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        return name;
    }

    /**
     * Builds a new statement that shares the identifier and opening token and takes the given
     * current, which maps $current, $currentDimension and $currentHierarchy to entities.
     */
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationDefaultMemberStatement(plusMinusToken, name, current);
    }

}
