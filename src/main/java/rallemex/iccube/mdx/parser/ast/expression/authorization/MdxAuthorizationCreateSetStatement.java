/*
 * Authorization statement that defines a named set from a parsed MdxSelectNamedSet, and the
 * statement's span ends at the set's last token. The set formula is handed out through
 * getMdxExpression, while the cube and set names are read directly from the wrapped set.
 * copyForCurrent rebuilds the statement from the same opening token and set, attaching a new
 * MdxAuthorizationCurrent.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationCreateSetStatement extends MdxAuthorizationStatement {
    
    private final MdxSelectNamedSet set;
    
    public MdxAuthorizationCreateSetStatement(CdMdxToken createToken, MdxSelectNamedSet set) {
        super(createToken);
        this.set = set;
    }
    
    protected MdxAuthorizationCreateSetStatement(CdMdxToken plusMinusToken, MdxSelectNamedSet set, MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
        this.set = set;
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return set.getLastToken();
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here, the formula is returned by getMdxExpression()
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        return set.getFormula();
    }

    /**
     * May be null; the value is passed through from the wrapped set unchanged.
     */
    @Nullable
    public String getCubeName() {
        return set.getCubeName();
    }

    public String getSetName() {
        return set.getSetName();
    }

    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationCreateSetStatement(plusMinusToken, set, current);
    }

}
