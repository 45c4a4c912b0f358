/*
 * Models a schema access statement: a leading token followed by a token whose lexeme selects read
 * or write access, the latter also ending the statement. It carries no expression, so
 * getMdxExpression throws a RuntimeException. copyForCurrent keeps both tokens.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationSchemaAccessStatement extends MdxAuthorizationStatement {

	public final static boolean DEFAULT_IS_WRITE = true;

	private CdMdxToken rw;

	public MdxAuthorizationSchemaAccessStatement(CdMdxToken plusMinusToken, CdMdxToken rw) {
		super(plusMinusToken);
		this.rw = rw;
	}

	protected MdxAuthorizationSchemaAccessStatement(
		CdMdxToken plusMinusToken,
		CdMdxToken rw,
		MdxAuthorizationCurrent current
	) {
		super(plusMinusToken, current);
		this.rw = rw;
	}

	@Override
	public CdMdxToken getLastToken() {
		return this.rw;
	}

	@Override
	public void getMdxExpressionChildren(List<MdxExpression> children) {
	}

	/**
	 * Compares the lexeme case-insensitively against W, so w or W give true and any other lexeme,
	 * such as R, gives false.
	 */
	public boolean isWrite() {
		return "W".equalsIgnoreCase(this.rw.getLexeme()); // NOSONAR
	}

	@Override
	public MdxExpression getMdxExpression() {
		throw new RuntimeException("internal error: inconsistent getMdxExpression usage for schemaAccess authorization");
	}

	@Override
	protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
		return new MdxAuthorizationSchemaAccessStatement(this.plusMinusToken, this.rw, current);
	}

}
