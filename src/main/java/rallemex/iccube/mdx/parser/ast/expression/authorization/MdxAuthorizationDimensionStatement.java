/*
 * Authorization statement that targets a dimension named by an identifier expression, and that
 * identifier's last token closes the statement's span. getMdxExpression returns the identifier
 * itself. copyForCurrent rebuilds the statement around the same identifier with a given
 * MdxAuthorizationCurrent, the map holding the $current, $currentDimension and $currentHierarchy
 * entities.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxAuthorizationDimensionStatement extends MdxAuthorizationStatement {
    
    private MdxIdentifierExpression name;
    
    public MdxAuthorizationDimensionStatement(CdMdxToken plusMinusToken, MdxIdentifierExpression name) {
        super(plusMinusToken);
        this.name = name;
    }
    
    protected MdxAuthorizationDimensionStatement(CdMdxToken plusMinusToken, MdxIdentifierExpression name, MdxAuthorizationCurrent current) {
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
     * The identifier object is shared between the original and the copy, not duplicated.
     */
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationDimensionStatement(plusMinusToken, name, current);
    }
}
