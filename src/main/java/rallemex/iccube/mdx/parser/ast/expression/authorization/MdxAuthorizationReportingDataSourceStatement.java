/*
 * Models an authorization statement made of a leading token and a reporting data source name held
 * as a single identifier token, which also serves as the statement's last token. The name is read
 * as plain text through getName, so getMdxExpression throws a RuntimeException and no children are
 * added. copyForCurrent rebuilds the statement around the same tokens with another
 * MdxAuthorizationCurrent.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationReportingDataSourceStatement extends MdxAuthorizationStatement {

	private CdMdxIdentifierToken name;

	public MdxAuthorizationReportingDataSourceStatement(CdMdxToken plusMinusToken, CdMdxIdentifierToken name) {
		super(plusMinusToken);
		this.name = name;
	}

	protected MdxAuthorizationReportingDataSourceStatement(
		CdMdxToken plusMinusToken,
		CdMdxIdentifierToken name,
		MdxAuthorizationCurrent current
	) {
		super(plusMinusToken, current);
		this.name = name;
	}

	@Override
	public CdMdxToken getLastToken() {
		return this.name;
	}

	@Override
	public void getMdxExpressionChildren(List<MdxExpression> children) {
		// Do not add name as it is managed in getName()
	}

	/**
	 * Returns the identifier text of the token, not the token itself.
	 */
	public String getName() {
		return this.name.getIdentifier();
	}

	@Override
	public MdxExpression getMdxExpression() {
		throw new RuntimeException("internal error: inconsistent getMdxExpression usage for reporting datasource authorization");
	}

	@Override
	protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
		return new MdxAuthorizationReportingDataSourceStatement(this.plusMinusToken, this.name, current);
	}

}
