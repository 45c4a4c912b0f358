/*
 * Abstract function-argument node that carries its own first and last tokens instead of a wrapped
 * expression. It passes offset as the index and null as the wrapped argument to
 * MdxFunctionArgExpression. For that reason it overrides each superclass method that would read
 * the wrapped argument.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class MdxFunctionArgArrayWrapperExpression extends MdxFunctionArgExpression {

    private final CdMdxToken firstToken;
    private final CdMdxToken lastToken;

    public MdxFunctionArgArrayWrapperExpression(CdMdxToken firstToken, CdMdxToken lastToken, int offset) {
        super(offset, null);
        this.firstToken = firstToken;
        this.lastToken = lastToken;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Any tree walk that reaches this node through getChildren fails here with a
        // RuntimeException.
        throw new RuntimeException("internal error : inconsistent arg. array wrapper usage");
    }

    @Override
    public CdMdxToken getFirstToken() {
        return this.firstToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return this.lastToken;
    }

    @Override
    public MdxExpression getArg() {
        // Returns itself, because the superclass argument is null.
        return this;
    }

    @Override
    public boolean isNoArg() {
        return false;
    }

    @Nullable
    @Override
    public List<String> extractMeasures() {
        // Null means no measures, the same convention that
        // MdxFunctionCallExpression.extractMeasures checks for.
        return null;
    }
}
