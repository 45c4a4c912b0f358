/*
 * Extends the positional argument node with an identifier naming the argument, so the node spans
 * from the name through the value and exposes both as children, name first.
 */
package rallemex.iccube.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxMethodNamedArgExpression extends MdxMethodArgExpression {

    private final MdxIdentifierExpression name;

    public MdxMethodNamedArgExpression(int index, MdxIdentifierExpression name, MdxExpression arg) {
        super(index, arg);
        this.name = name;
    }

    @Override
    public String getName() {
        // The name is the identifier rendered back to MDX text by asMdx, rather than null as in
        // the positional base class.
        return name.asMdx();
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(name);
        children.add(getArg());
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return name.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return getArg().getLastToken();
    }
}
