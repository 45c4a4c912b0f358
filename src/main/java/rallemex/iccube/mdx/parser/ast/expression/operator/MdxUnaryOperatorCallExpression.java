/*
 * Models a prefix operator applied to one operand; the node starts at the operator token and ends
 * at the operand's last token, with the operand as its only child.
 */
package rallemex.iccube.mdx.parser.ast.expression.operator;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxUnaryOperatorCallExpression extends MdxOperatorCallExpression {

    private final MdxExpression operand;

    public MdxUnaryOperatorCallExpression(CdMdxToken operator, MdxExpression operand) {
        super(operator);
        this.operand = operand;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(operand);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return token1;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return operand.getLastToken();
    }

    public MdxExpression operand() {
        return operand;
    }

    @Override
    public String toString() {
        // Prefixes the base text, so the result is unary followed by the operator's kind name,
        // which keeps it distinct from binary nodes in output.
        return "unary " + super.toString();
    }
}
