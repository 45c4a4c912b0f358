/*
 * Wraps one parameter expression of an exec command as its own tree node, taking its first and
 * last tokens from the wrapped expression so that the node covers the same source range.
 */
package rallemex.iccube.mdx.parser.ast.expression.command;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxExecCommandParamExpression extends MdxExpression {
    private final MdxExpression expr;

    public MdxExecCommandParamExpression(MdxExpression expr) {
        this.expr = expr;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // A new single-element list is built on each call, so callers may change it without
        // touching this node.
        List<MdxExpression> children = new ArrayList<>();

        children.add(expr);

        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return expr.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return expr.getLastToken();
    }

    public MdxExpression getExpr() {
        return expr;
    }
}
