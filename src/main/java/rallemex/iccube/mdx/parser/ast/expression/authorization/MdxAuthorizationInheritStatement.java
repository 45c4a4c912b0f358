/*
 * Models an inherit authorization statement consisting of a single token, so its first and last
 * tokens coincide. It carries no expression: it adds no children and throws a RuntimeException
 * from getMdxExpression. It does not override isPP, and copyForCurrent rebuilds it around the same
 * token with another MdxAuthorizationCurrent.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationInheritStatement extends MdxAuthorizationStatement {

	public MdxAuthorizationInheritStatement(CdMdxToken plusMinusToken) {
		super(plusMinusToken);
	}

	protected MdxAuthorizationInheritStatement(CdMdxToken plusMinusToken, MdxAuthorizationCurrent current) {
		super(plusMinusToken, current);
	}

	@Override
	public CdMdxToken getLastToken() {
		return getFirstToken();
	}

	@Override
	public void getMdxExpressionChildren(List<MdxExpression> children) {
	}

	@Override
	public MdxExpression getMdxExpression() {
		throw new RuntimeException("internal error: inconsistent getMdxExpression usage for inherit authorization");
	}

	@Override
	protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
		return new MdxAuthorizationInheritStatement(this.plusMinusToken, current);
	}
	
}
