/*
 * Preprocessor directive carried as a statement: isPP is overridden to return true, and its single
 * token is both first and last. It has no expression, so getMdxExpression throws. The public
 * constructor stores the ELSE token in the base's plusMinusToken slot, which copyForCurrent passes
 * on with the given current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationElseStatement extends MdxAuthorizationStatement {
    
    public MdxAuthorizationElseStatement(CdMdxToken tokenELSE) {
        super(tokenELSE);
    }
    
    protected MdxAuthorizationElseStatement(CdMdxToken plusMinusToken, MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
    }
    
    @Override
    public boolean isPP() {
        return true;
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return getFirstToken();
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here, this is a "#ELSE" preprocessor directive
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        throw new RuntimeException("internal error: inconsistent getMdxExpression usage for #ELSE authorization");
    }
    
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationElseStatement(plusMinusToken, current);
    }

}
