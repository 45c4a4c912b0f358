/*
 * Models an authorization statement made of a leading token and a hierarchy identifier, with the
 * statement ending where the identifier ends. The identifier is handed out through
 * getMdxExpression rather than the children list. copyForCurrent rebuilds the statement with
 * another MdxAuthorizationCurrent around the same identifier.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxAuthorizationHierarchyStatement extends MdxAuthorizationStatement {

	private MdxIdentifierExpression name;

	public MdxAuthorizationHierarchyStatement(CdMdxToken plusMinusToken, MdxIdentifierExpression name) {
		super(plusMinusToken);
		this.name = name;
	}

	/**
	 * Used by copyForCurrent; the copy shares this identifier instance rather than a duplicate of
	 * it.
	 */
	protected MdxAuthorizationHierarchyStatement(
		CdMdxToken plusMinusToken,
		MdxIdentifierExpression name,
		MdxAuthorizationCurrent current
	) {
		super(plusMinusToken, current);
		this.name = name;
	}

	@Override
	public CdMdxToken getLastToken() {
		return this.name.getLastToken();
	}

	@Override
	public void getMdxExpressionChildren(List<MdxExpression> children) {
		// Do not add name as it is managed in getMdxExpression
	}

	@Override
	public MdxExpression getMdxExpression() {
		return this.name;
	}

	@Override
	protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
		return new MdxAuthorizationHierarchyStatement(this.plusMinusToken, this.name, current);
	}

}
