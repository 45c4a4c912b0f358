/*
 * Authorization statement that wraps a parsed MdxSelectFunction, with its source span running from
 * the opening token to the function's last token. It exposes no MDX expression: getMdxExpression
 * throws and no children are added, so callers reach the definition through getFunction. The
 * create token given to the public constructor is kept by the base as plusMinusToken, and
 * copyForCurrent passes it back in along with the same function and a given
 * MdxAuthorizationCurrent.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationCreateFunctionStatement extends MdxAuthorizationStatement {
    
    private final MdxSelectFunction function;
    
    public MdxAuthorizationCreateFunctionStatement(CdMdxToken createToken, MdxSelectFunction function) {
        super(createToken);
        this.function = function;
    }
    
    protected MdxAuthorizationCreateFunctionStatement(CdMdxToken plusMinusToken, MdxSelectFunction function, @Nullable MdxAuthorizationCurrent current) {
        super(plusMinusToken, current);
        this.function = function;
    }
    
    @Override
    public CdMdxToken getLastToken() {
        return function.getLastToken();
    }
    
    @Override
    public void getMdxExpressionChildren(List<MdxExpression> children) {
        // nothing here
    }
    
    @Override
    public MdxExpression getMdxExpression() {
        // This is reached only when a caller treats this statement as carrying an expression; the
        // function is available through getFunction instead.
        throw new RuntimeException("internal error: inconsistent getMdxExpression usage for create function statement");
    }
    
    public MdxSelectFunction getFunction() {
        return function;
    }
    
    @Override
    protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
        return new MdxAuthorizationCreateFunctionStatement(plusMinusToken, function, current);
    }

}
