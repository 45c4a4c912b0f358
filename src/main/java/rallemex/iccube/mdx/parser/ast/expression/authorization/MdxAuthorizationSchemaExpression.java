/*
 * Describes the authorization rules for one schema. A required scope statement supplies its name
 * and first token, followed by an optional access statement, an optional drillthrough statement
 * and a list of further statements. getSchemaAccess and isDrillthroughDenied resolve the schema's
 * effective settings, falling back to caller-supplied defaults when the matching statement is
 * absent. The last token comes from the latest part present, checked from the statement list back
 * to the scope.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationSchemaExpression extends MdxExpression {

	private final MdxAuthorizationSchemaScopeStatement scope;
	private final @Nullable MdxAuthorizationSchemaAccessStatement access;
	private final @Nullable MdxAuthorizationDrillthroughStatement drillthrough;
	private final List<MdxAuthorizationStatement> statements;

	public MdxAuthorizationSchemaExpression(
		MdxAuthorizationSchemaScopeStatement scope,
		@Nullable MdxAuthorizationSchemaAccessStatement access,
		@Nullable MdxAuthorizationDrillthroughStatement drillthrough,
		List<MdxAuthorizationStatement> statements
	) {
		this.scope = scope;
		this.access = access;
		this.drillthrough = drillthrough;
		this.statements = statements;
	}

	@Override
	public CdMdxToken getFirstToken() {
		return this.scope.getFirstToken();
	}

	@Override
	protected CdMdxToken doGetLastToken() {
		if (!this.statements.isEmpty()) {
			return this.statements.get(this.statements.size() - 1).getLastToken();
		}
		if (this.drillthrough != null) {
			return this.drillthrough.getLastToken();
		}
		if (this.access != null) {
			return this.access.getLastToken();
		}
		return this.scope.getLastToken();
	}

	@Override
	public List<MdxExpression> getChildren() {
		return new ArrayList<MdxExpression>();
	}

	public String getName() {
		return this.scope.getName();
	}

	public OlapRoleAccess getSchemaAccess(OlapRoleAccess defaultSchemaAccess) {
		if (this.access != null) {
			// A W access token maps to READ_WRITE and any other lexeme to READ; for example, R
			// yields READ even when the default passed in is READ_WRITE.
			return this.access.isWrite() ? OlapRoleAccess.READ_WRITE : OlapRoleAccess.READ;
		}
		return defaultSchemaAccess;
	}

	public boolean isDrillthroughDenied(boolean defaultDrillthroughDenied) {
		// Any drillthrough statement means denied; only when there is none does the caller's
		// default decide.
		if (this.drillthrough != null) {
			return true;
		}
		return defaultDrillthroughDenied;
	}

	public boolean isAllAuthorized() {
		return this.statements.isEmpty();
	}

	public List<MdxAuthorizationStatement> getStatements() {
		return this.statements;
	}

}
