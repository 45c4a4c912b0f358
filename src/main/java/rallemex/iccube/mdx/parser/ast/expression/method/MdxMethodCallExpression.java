/*
 * Holds the shared state of a method call node: the method name, the optional parentheses and the
 * argument list. One class models both a field access written without parentheses and a call with
 * them, and isField tells them apart by whether an opening parenthesis is present. Subclasses
 * supply the first token and the children.
 */
package rallemex.iccube.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class MdxMethodCallExpression extends MdxExpression {

    protected final MdxMethodNameExpression name;
    @Nullable
    protected final CdMdxToken tkOpenParen;
    @Nullable
    protected final CdMdxToken tkCloseParen;
    protected final List<MdxMethodArgExpression> args;

    // when field
    public MdxMethodCallExpression(MdxMethodNameExpression name) {
        this(name, null, new ArrayList<>(), null);
    }

    // when method
    public MdxMethodCallExpression(MdxMethodNameExpression name, @Nullable CdMdxToken tkOpenParen, List<MdxMethodArgExpression> args, @Nullable CdMdxToken tkCloseParen) {
        this.name = name;
        this.tkOpenParen = tkOpenParen;
        this.args = args;
        this.tkCloseParen = tkCloseParen;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // Without a closing parenthesis the node ends where the method name ends; with one, the
        // span includes it, even for an empty argument list.
        return tkCloseParen != null ? tkCloseParen : name.getLastToken();
    }

    public rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodNameExpression getMethodName() {
        return name;
    }

    public boolean isField() {
        return tkOpenParen == null;
    }

    public List<MdxMethodArgExpression> getArgs() {
        return args;
    }
}
