/*
 * Wraps one argument expression of a method call together with a caller-supplied index, forming a
 * tree node whose token span and only child are those of the wrapped expression.
 */
package rallemex.iccube.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxMethodArgExpression extends MdxExpression {

    private final int index;
    private final MdxExpression arg;

    public MdxMethodArgExpression(int index, MdxExpression arg) {
        this.index = index;
        this.arg = arg;
    }

    /**
     * Positional arguments have no name, so this returns null; the named-argument subclass
     * overrides it to return the identifier text.
     */
    @Nullable
    public String getName() {
        return null;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(arg);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return arg.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return arg.getLastToken();
    }

    public int getIndex() {
        return index;
    }

    public MdxExpression getArg() {
        return arg;
    }
}
