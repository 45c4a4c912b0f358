/*
 * Models a method call or field access on a target expression: the target is the first child and
 * starts the token span, while the base class decides where the span ends.
 */
package rallemex.iccube.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxObjectMethodCallExpression extends MdxMethodCallExpression {

    private final MdxExpression thisObject;

    // when field
    public MdxObjectMethodCallExpression(MdxExpression thisObject, MdxMethodNameExpression name) {
        this(thisObject, name, null, new ArrayList<>(), null);
    }

    // when method
    public MdxObjectMethodCallExpression(MdxExpression thisObject, MdxMethodNameExpression name, @Nullable CdMdxToken tkOpenParen, List<MdxMethodArgExpression> args, @Nullable CdMdxToken tkCloseParen) {
        super(name, tkOpenParen, args, tkCloseParen);
        this.thisObject = thisObject;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Children are the target followed by each argument wrapper in list order; the method name
        // node is not included, so a walk over children never visits it.
        List<MdxExpression> children = new ArrayList<>();
        children.add(thisObject);
        for (MdxMethodArgExpression arg : args) {
            children.add(arg);
        }
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return thisObject.getFirstToken();
    }

    public MdxExpression getThisObject() {
        return thisObject;
    }
}
