/*
 * Wraps one call argument with its position index, and delegates the token span and measure
 * extraction to the wrapped expression.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNoFunctionArgExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxFunctionArgExpression extends MdxExpression {

    private final int index;
    private final MdxExpression arg;

    /**
     * The index is supplied by the caller; MdxFunctionCallExpression uses 0 for its leading
     * argument. The token, children and measure methods dereference arg, so arg must be non-null
     * unless a subclass overrides them.
     */
    public MdxFunctionArgExpression(int index, MdxExpression arg) {
        this.index = index;
        this.arg = arg;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<MdxExpression>();
        children.add(this.arg);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return this.arg.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return this.arg.getLastToken();
    }

    public int getIndex() {
        return index;
    }

    public MdxExpression getArg() {
        return arg;
    }

    public boolean isNoArg() {
        // True only when the wrapped expression is an MdxNoFunctionArgExpression.
        return this.arg instanceof MdxNoFunctionArgExpression;
    }

    @Nullable
    @Override
    public List<String> extractMeasures() {
        return this.arg.extractMeasures();
    }
}
