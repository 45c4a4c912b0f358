/*
 * AST node for a call whose callee is an argument of a declared function. It records the declared
 * function's name, the argument's position and name, the call's tokens, and the call's own
 * arguments, each already wrapped in MdxFunctionArgExpression. Its children are those wrappers in
 * order. Its source span starts at the name token and ends at the closing parenthesis, or at the
 * name token when no closing parenthesis was supplied.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MdxDeclaredFunctionArgumentCallExpression extends MdxExpression {

    private final CdMdxIdentifierToken tkName;
    private final CdMdxToken tkOpenParen;
    private final CdMdxToken tkCloseParen;
    private final String declaredFunctionName;
    private final int declaredFunctionArgumentIndex;
    private final String declaredFunctionArgumentName;
    private final List<MdxFunctionArgExpression> args;

    public MdxDeclaredFunctionArgumentCallExpression(
        CdMdxIdentifierToken tkName,
        CdMdxToken tkOpenParen,
        CdMdxToken tkCloseParen,
        String declaredFunctionName,
        int declaredFunctionArgumentIndex,
        String declaredFunctionArgumentName,
        List<MdxFunctionArgExpression> args
    ) {
        this.tkName = tkName;
        this.tkOpenParen = tkOpenParen;
        this.tkCloseParen = tkCloseParen;
        this.declaredFunctionName = declaredFunctionName;
        this.declaredFunctionArgumentIndex = declaredFunctionArgumentIndex;
        this.declaredFunctionArgumentName = declaredFunctionArgumentName;
        // A null list becomes the immutable empty list, so getChildren and getArgs never see null.
        // A non-null list is kept by reference, not copied.
        this.args = args != null ? args : Collections.emptyList();
    }

    @Override
    public List<MdxExpression> getChildren() {
        // A fresh list is built on each call, so callers can change the result without touching
        // args.
        List<MdxExpression> children = new ArrayList<MdxExpression>();
        for (MdxFunctionArgExpression arg : this.args) {
            children.add(arg);
        }
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return tkName;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // With no close paren token, the span is the single name token.
        if (this.tkCloseParen != null) {
            return this.tkCloseParen;
        }
        return this.tkName;
    }

    public String getDeclaredFunctionName() {
        return declaredFunctionName;
    }

    public int getDeclaredFunctionArgumentIndex() {
        return declaredFunctionArgumentIndex;
    }

    public String getDeclaredFunctionArgumentName() {
        return declaredFunctionArgumentName;
    }

    public List<MdxFunctionArgExpression> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // Shows the argument's name, not the declared function's name: an argument named f prints
        // as "f( ... )".
        return this.declaredFunctionArgumentName + "( ... )";
    }
}
