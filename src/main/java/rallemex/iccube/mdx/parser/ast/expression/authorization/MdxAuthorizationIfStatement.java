/*
 * Models a conditional authorization marker: a leading token followed by a condition expression
 * that also ends the statement. It reports isPP as true and hands the condition out through
 * getMdxExpression instead of the children list. copyForCurrent rebuilds it with another
 * MdxAuthorizationCurrent.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationIfStatement extends MdxAuthorizationStatement {

	/**
	 * Never reassigned, so copies made by copyForCurrent share this same condition object.
	 */
	private final MdxExpression condition;

	public MdxAuthorizationIfStatement(CdMdxToken tokenIF, MdxExpression condition) {
		super(tokenIF);
		this.condition = condition;
	}

	protected MdxAuthorizationIfStatement(CdMdxToken plusMinusToken, MdxExpression condition, MdxAuthorizationCurrent current) {
		super(plusMinusToken, current);
		this.condition = condition;
	}

	@Override
	public boolean isPP() {
		return true;
	}

	@Override
	public CdMdxToken getLastToken() {
		return this.condition.getLastToken();
	}

	@Override
	public void getMdxExpressionChildren(List<MdxExpression> children) {
		// Do not add condition as it is managed in getMdxExpression
	}

	@Override
	public MdxExpression getMdxExpression() {
		return this.condition;
	}

	@Override
	protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
		return new MdxAuthorizationIfStatement(this.plusMinusToken, this.condition, current);
	}

}
