/*
 * Represents a statement that creates a function. Its span runs from the create token to the
 * wrapped function node's last token, and it hands out that node's native body. Children are the
 * function's name, then each typed argument in order, then the body.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxCreateFunctionStatementExpression extends MdxCreateStatementExpression {
    private final MdxSelectFunction function;

    public MdxCreateFunctionStatementExpression(CdMdxToken createToken, MdxSelectFunction function) {
        super(createToken);

        this.function = function;
    }

    /**
     * Overrides an inherited accessor so that code holding a general statement can reach a native
     * function body. It returns null whenever the function node returns null.
     */
    @Override
    @Nullable
    public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
        return function.getNativeFunctionSourceCode();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return function.getLastToken();
    }

    public MdxSelectFunction getFunction() {
        return function;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(function.getName());
        // Arguments sit between the name and the body in their declared order. With no arguments,
        // the name is followed directly by the body.
        for (MdxFunctionTypedArgExpression expression : function.getArgNameExpressions()) children.add(expression);
        children.add(function.getBody());
        return children;
    }
}
