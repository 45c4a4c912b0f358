package rallemex.iccube.mdx.parser.ast.expression;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class MdxExpression extends MdxEntity {
	
	/**
	 * Null unless the expression was parsed as nested; when set, it overrides the last token
	 * reported by the subclass.
	 */
	@Nullable
	private CdMdxStringToken asNestedExpressionToken; 

	protected MdxExpression() {
	}
	
	@Nullable
	public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
	    return null;
	}

	/**
	 * 
	 * Marks this expression as nested; when set, the given string token becomes its last token.
	 * 
	 */
	public void setAsNestedExpression(@Nullable CdMdxStringToken asNestedExpressionToken) {
		// Passing null clears the nested marker, and the last token falls back to
		// doGetLastToken().
		this.asNestedExpressionToken = asNestedExpressionToken;
	}
	
	/**
	 * Final so the nested-expression override cannot be bypassed; subclasses supply their own end
	 * through doGetLastToken() instead.
	 */
	@Override
	public final CdMdxToken getLastToken() {
	    if (asNestedExpressionToken != null) {
	        return asNestedExpressionToken;
	    }
	    return doGetLastToken();
	}
	
	protected abstract CdMdxToken doGetLastToken();
	
	public abstract List<MdxExpression> getChildren();
	
	/**
	 * 
	 * Returns the part of the source MDX spanning from the first token to the end of the last token;
	 * useful to debug/introspect expressions.
	 * 
	 */
	@Override
	public String asMdx() {
        CdMdxToken ftoken = getFirstToken();
        int begin = ftoken.getLocation().offset();
        
        CdMdxToken ltoken = getLastToken();
        // The nested string token, when set, extends the span to the end of that token's lexeme
        // rather than the inner expression's.
        int end = ltoken.getLocation().offset() + ltoken.getLexeme().length();
        
        String fullMdx = ftoken.getMdx();
        String mdx = fullMdx.substring(begin, end);
        
        return mdx;
	}
	
	/**
	 * 
	 * This method returns the measures extracted from a formula as seen by iCCube
	 * 
	 */
	@Nullable
	public List<String> extractMeasures() {
	    // The base expression reports no measures; null means nothing was extracted.
	    return null;
	}

    /**
     * 
     * This method returns the cube extracted from a formula as seen by iCCube,
     * a result of null means the formula does not reference a cube explicitly but
     * the default or current cube. A not null value means that the formula references
     * the given cube name explicitly  
     * 
     * @return the cube name extracted from a formula as seen by iCCube if the cube is
     *         given explicitly. 
     */
    @Nullable
    public String extractCube() {
        // The base expression never names a cube explicitly.
        return null;
    }
}
