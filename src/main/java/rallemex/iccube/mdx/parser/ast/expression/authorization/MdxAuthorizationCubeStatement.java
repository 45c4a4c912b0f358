/*
 * Authorization statement that names a cube by a single identifier token, with an optional
 * read/write marker token. It carries no expression: getMdxExpression throws and no children are
 * added. The span ends at the name token, and copyForCurrent rebuilds the statement from the same
 * tokens plus the given current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationCubeStatement extends MdxAuthorizationStatement {
    
    @Nullable
    private CdMdxToken rw;
    private CdMdxIdentifierToken name;
    
    public MdxAuthorizationCubeStatement(CdMdxToken plusMinusToken, @Nullable CdMdxToken rw, CdMdxIdentifierToken name) {
        super(plusMinusToken);
        this.rw = rw;
        this.name = name;
    }
    
    protected MdxAuthorizationCubeStatement(CdMdxToken plusMinusToken, CdMdxToken rw, CdMdxIdentifierToken name, MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
        this.rw = rw;
        this.name = name;
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return name;
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here, the cube is just a simple name
    }

    /**
     * Returns a three-state result: null when no marker token was parsed, true when its lexeme is
     * W in any letter case, and false for any other lexeme.
     */
    @Nullable
    public Boolean isWrite() {
        if (rw == null) {
            return null;
        }
        return "W".equalsIgnoreCase(rw.getLexeme());
    }

    /**
     * Returns the token's identifier text via getIdentifier, not its raw lexeme.
     */
    public String getName() {
        return name.getIdentifier();
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        throw new RuntimeException("internal error: inconsistent getMdxExpression usage for cube authorization");
    }

    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationCubeStatement(plusMinusToken, rw, name, current);
    }

}
