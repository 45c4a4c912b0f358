/*
 * Represents a statement that creates a calculated member. It wraps a calc member node and a
 * session-scope flag, and its span runs from the inherited create token to the calc member's last
 * token.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMember;

import java.util.ArrayList;
import java.util.List;

public class MdxCreateCalcMemberStatementExpression extends MdxCreateStatementExpression {
    /**
     * This flag is given at construction and read only through isSessionScoped. It has no effect
     * on the span or the children.
     */
    private final boolean sessionScoped;
    private final MdxSelectCalcMember calcMember;

    public MdxCreateCalcMemberStatementExpression(CdMdxToken createToken, boolean sessionScoped, MdxSelectCalcMember calcMember) {
        super(createToken);

        this.sessionScoped = sessionScoped;
        this.calcMember = calcMember;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return calcMember.getLastToken();
    }

    public MdxSelectCalcMember getCalcMember() {
        return calcMember;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Children are the member's identifier and then its formula, rather than the calc member
        // node itself.
        List<MdxExpression> children = new ArrayList<>();
        children.add(calcMember.getId());
        children.add(calcMember.getFormula());
        return children;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }
}
