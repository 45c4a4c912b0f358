/*
 * Holds the result of validating a flat schema-permission definition: default access, a
 * drillthrough flag, ordered per-schema allow or deny statements, and per-schema expressions.
 * isSchemaAuthorized decides access for a schema name from these. getSchemaProfile returns the
 * expression for a schema. Both match names case-insensitively.
 */
package rallemex.iccube.authorizationx.flat.definition.schemas;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenySchemasStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaStatement;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatSchemasProfile {

	@Nullable
	private final OlapRoleAccess defaultAccess;

	private final boolean defaultDrillthroughDenied;

	private final List<MdxAuthorizationSchemaStatement> schemaStatements;

	private final List<MdxAuthorizationSchemaExpressionPP> schemaExpressions;

	public OlapRoleFlatSchemasProfile(OlapRoleAccess defaultSchemaAccess, boolean drillthroughDenied) {
		this(defaultSchemaAccess, drillthroughDenied, Collections.emptyList(), Collections.emptyList());
	}

	public OlapRoleFlatSchemasProfile(
		@Nullable OlapRoleAccess defaultAccess,
		boolean defaultDrillthroughDenied,
		List<MdxAuthorizationSchemaStatement> schemaStatements,
		List<MdxAuthorizationSchemaExpressionPP> schemaExpressions)
	{
		this.defaultAccess = defaultAccess;
		this.defaultDrillthroughDenied = defaultDrillthroughDenied;
		this.schemaStatements = schemaStatements;
		this.schemaExpressions = schemaExpressions;
	}

	@Nullable
	public OlapRoleAccess defaultSchemaAccess() {
		return this.defaultAccess;
	}

	public boolean defaultDrillthroughDenied() {
		return this.defaultDrillthroughDenied;
	}

	public boolean isSchemaAuthorized(String schema) {
		// The validator sets a null default access when the definition holds a deny-schemas
		// statement; then every schema is refused.
		if (this.defaultAccess == null) {
			return false;
		}

		// With no per-schema statements, every schema is allowed.
		if (this.schemaStatements.isEmpty()) {
			return true;
		}

		for (MdxAuthorizationSchemaStatement statement : this.schemaStatements) {
			if (statement instanceof MdxAuthorizationDenySchemasStatement) {
				// an explicit deny statement denies every schema
				return false;
			}
		}

		MdxAuthorizationSchemaStatement firstSchema = null;
		// The first statement naming the schema decides. With no match, the first statement sets
		// the mode. For example, with +A, -B schema C is refused because the list starts with +,
		// while with -B alone it is allowed.
		for (MdxAuthorizationSchemaStatement statement : this.schemaStatements) {
			if (firstSchema == null) {
				firstSchema = statement;
			}
			if (statement.isPlus() && OlapCaseInsensitiveName.equals(schema, statement.getName())) {
				// explicitly allowed
				return true;
			}
			if (statement.isMinus() && OlapCaseInsensitiveName.equals(schema, statement.getName())) {
				// explicitly denied
				return false;
			}
			// otherwise continue scanning the list of schemas
		}

		if (firstSchema == null) {
			// unreachable: the list is not empty here
			return true;
		}

		if (firstSchema.isPlus()) {
			// implicitly denied when the list starts with an allowed schema
			return false;
		}

		return true;
	}

	/**
	 * Returns the first expression whose name matches, or null when the schema has none.
	 */
	@Nullable
	public MdxAuthorizationSchemaExpressionPP getSchemaProfile(String schema) {
		for (MdxAuthorizationSchemaExpressionPP profile : this.schemaExpressions) {
			if (OlapCaseInsensitiveName.equals(schema, profile.getName())) {
				return profile;
			}
		}
		return null;
	}

}
