/*
 * Leaf node for a native function body, held as the lexeme of a single token, with the function
 * name, its typed argument declarations and a withFunction flag. It answers
 * getNativeFunctionSourceCode with itself, so callers reach the body through that override. The
 * argument accessors index straight into the declaration list.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxFunctionNativeBodyExpression extends MdxExpression {

    private final boolean withFunction;
    private final String functionName;
    private final List<MdxFunctionTypedArgExpression> functionArgs;
    private final CdMdxToken token;
    private final String body;

    public MdxFunctionNativeBodyExpression(
        boolean withFunction,
        String functionName,
        List<MdxFunctionTypedArgExpression> functionArgs,
        CdMdxToken token
    ) {
        this.withFunction = withFunction;
        this.functionName = functionName;
        this.functionArgs = functionArgs;
        this.token = token;
        // The body is read from the token once, at construction, so token must be non-null.
        this.body = token.getLexeme();
    }

    public boolean isWithFunction() {
        return withFunction;
    }

    @Nullable
    @Override
    public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
        return this;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return token;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return token;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public int getFunctionArgCount() {
        // A null declaration list counts as zero arguments. The two accessors below still
        // dereference the list, so they need a non-null list and an index below this count.
        return this.functionArgs != null ? this.functionArgs.size() : 0;
    }

    public String getFunctionArgName(int index) {
        // The name is the last part of the argument's name identifier.
        return this.functionArgs.get(index).getName();
    }

    @Nullable
    public String getFunctionArgType(int index) {
        // Null when the argument was declared without a type.
        return this.functionArgs.get(index).getType();
    }

    public String getBody() {
        return this.body;
    }

    @Override
    public String toString() {
        return this.token.getLexeme();
    }
}
