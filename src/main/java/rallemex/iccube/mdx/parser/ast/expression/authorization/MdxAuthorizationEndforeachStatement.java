/*
 * Models the #ENDFOREACH marker of an authorization script as a one-token statement. It reports
 * isPP as true, adds no expression children and rejects getMdxExpression with a RuntimeException.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationEndforeachStatement extends MdxAuthorizationStatement {

	public MdxAuthorizationEndforeachStatement(CdMdxToken tokenENDFOREACH) {
		super(tokenENDFOREACH);
	}

	/**
	 * Called by copyForCurrent to rebuild this marker, bound to another MdxAuthorizationCurrent,
	 * around the same token.
	 */
	protected MdxAuthorizationEndforeachStatement(CdMdxToken plusMinusToken, MdxAuthorizationCurrent current) {
		super(plusMinusToken, current);
	}

	@Override
	public boolean isPP() {
		return true;
	}

	@Override
	public CdMdxToken getLastToken() {
		// The marker is a single token, so it both starts and ends the statement.
		return getFirstToken();
	}

	@Override
	public void getMdxExpressionChildren(List<MdxExpression> children) {
	}

	@Override
	public MdxExpression getMdxExpression() {
		throw new RuntimeException("internal error: inconsistent getMdxExpression usage for #ENDFOREACH authorization");
	}

	@Override
	protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
		return new MdxAuthorizationEndforeachStatement(this.plusMinusToken, current);
	}

}
