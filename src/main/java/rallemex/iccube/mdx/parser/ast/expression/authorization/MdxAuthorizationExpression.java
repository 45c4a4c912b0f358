/*
 * Groups the top-level parts of an authorization script: an optional default schema access, an
 * optional drillthrough statement, a list of schema statements and a list of schema expressions.
 * The constructor refuses a result with none of these, which lets the token lookups fall through
 * to their last part without a null or empty check. Boundary tokens are taken from the parts in
 * the order default access, drillthrough, schema statements, schema expressions: forwards for the
 * first token and backwards for the last. getChildren reports nothing, so callers read the parts
 * through the getters, which return the stored lists themselves.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationExpression extends MdxExpression {

	private final @Nullable MdxAuthorizationSchemaAccessStatement defaultAccess;
	private final @Nullable MdxAuthorizationDrillthroughStatement drillthrough;
	private final List<MdxAuthorizationSchemaStatement> schemaStatements;
	private final List<MdxAuthorizationSchemaExpressionPP> schemaExpressions;

	public MdxAuthorizationExpression(
		@Nullable MdxAuthorizationSchemaAccessStatement defaultAccess,
		@Nullable MdxAuthorizationDrillthroughStatement drillthrough,
		List<MdxAuthorizationSchemaStatement> schemaStatements,
		List<MdxAuthorizationSchemaExpressionPP> schemaExpressions
	) {
		this.defaultAccess = defaultAccess;
		this.drillthrough = drillthrough;
		this.schemaStatements = schemaStatements;
		this.schemaExpressions = schemaExpressions;
		if (defaultAccess == null && drillthrough == null && schemaStatements.isEmpty() && schemaExpressions.isEmpty()) {
			throw new RuntimeException("internal error: missing authorization statements");
		}
	}

	@Override
	public CdMdxToken getFirstToken() {
		if (defaultAccess != null) {
			return defaultAccess.getFirstToken();
		}
		if (drillthrough != null) {
			return drillthrough.getFirstToken();
		}
		if (!schemaStatements.isEmpty()) {
			return schemaStatements.get(0).getFirstToken();
		}
		// Reached only when the other three parts are absent, so the constructor check guarantees
		// this list is non-empty.
		return schemaExpressions.get(0).getFirstToken();
	}

	@Override
	protected CdMdxToken doGetLastToken() {
		if (!schemaExpressions.isEmpty()) {
			return schemaExpressions.get(schemaExpressions.size() - 1).getLastToken();
		}
		if (!schemaStatements.isEmpty()) {
			return schemaStatements.get(schemaStatements.size() - 1).getLastToken();
		}
		if (drillthrough != null) {
			return drillthrough.getLastToken();
		}
		// All three other parts are absent here, so the constructor check guarantees defaultAccess
		// is non-null.
		return defaultAccess.getLastToken();
	}

	@Override
	public List<MdxExpression> getChildren() {
		return new ArrayList<MdxExpression>();
	}

	public @Nullable MdxAuthorizationSchemaAccessStatement getDefaultAccess() {
		return defaultAccess;
	}

	public @Nullable MdxAuthorizationDrillthroughStatement getDrillthrough() {
		return drillthrough;
	}

	public List<MdxAuthorizationSchemaStatement> getSchemaStatements() {
		return schemaStatements;
	}

	public List<MdxAuthorizationSchemaExpressionPP> getSchemaExpressions() {
		return schemaExpressions;
	}

}
