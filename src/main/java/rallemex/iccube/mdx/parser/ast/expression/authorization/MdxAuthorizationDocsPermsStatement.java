/*
 * Authorization statement that grants document permissions to a role. An identifier expression
 * names the role, and a trailing token gives the access mode and also ends the span. It exposes no
 * MDX expression, since getMdxExpression throws, so role and mode are read through dedicated
 * accessors. copyForCurrent rebuilds the statement from the same parts and the given current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxAuthorizationDocsPermsStatement extends MdxAuthorizationStatement {
    
    private final MdxIdentifierExpression name;
    private final CdMdxToken rw;
    
    public MdxAuthorizationDocsPermsStatement(CdMdxToken plusMinusToken, MdxIdentifierExpression name, CdMdxToken rw) {
        super(plusMinusToken);
        this.name = name;
        this.rw = rw;
    }
    
    protected MdxAuthorizationDocsPermsStatement(CdMdxToken plusMinusToken, MdxIdentifierExpression name, CdMdxToken rw, MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
        this.name = name;
        this.rw = rw;
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return rw;
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        throw new RuntimeException("internal error: inconsistent getMdxExpression usage for docs perms authorization");
    }
    
    public String getRoleName() {
        // Uses getLastPartAsString of the identifier rather than its full text.
        return name.getLastPartAsString();
    }
    
    /**
     * isRead and isWrite compare the lexeme case-insensitively against READ and WRITE; a lexeme
     * that matches neither makes both return false.
     */
    public boolean isRead() {
        return rw.getLexeme().equalsIgnoreCase("READ");
    }
    
    public boolean isWrite() {
        return rw.getLexeme().equalsIgnoreCase("WRITE");
    }
    
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationDocsPermsStatement(plusMinusToken, name, rw, current);
    }

}
