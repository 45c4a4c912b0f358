/*
 * Validates a flat schema-permission definition by parsing its text once and condensing the result
 * into an OlapRoleFlatSchemasProfile stored on the definition. doValidate drives the steps: parse,
 * derive the default access and drillthrough flag, collect per-schema statements and expressions
 * while rejecting case-insensitive duplicates, then store the profile. Problems are reported
 * through the validation context rather than thrown. A parse failure leaves the definition without
 * a profile, while a duplicate name still stores a profile built from the entries read before it.
 */
package rallemex.iccube.authorizationx.flat.definition.schemas;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenySchemasStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaAccessStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaStatement;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatSchemasDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleFlatSchemasDefinition> {

	@Override
	protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinition owner, OlapRoleFlatSchemasDefinition me) {
		try {
			// Already-validated definitions keep their profile, so repeated validation does not
			// re-parse or re-log.
			if (me.hasValidatedDefinition()) {
				return;
			}

			long startMS = System.currentTimeMillis();
			OlapRoleFlatSchemasDefinitionParser parser = new OlapRoleFlatSchemasDefinitionParser();
			MdxAuthorizationExpression authorization = parser.parse(context, me);
			OlapLoggers.CHECKPOINTS.info("[ic3] parsed schemas permissions for role [%s] in [%s]".formatted(owner != null ? owner.getName() : "-",
				CdTimeUtils.formatMillisEx(startMS)));

			OlapRoleAccess defaultSchemaAccess = validateDefaultSchemaAccess(context, authorization);
			boolean drillthroughDenied = validatedDrillthroughDenied(context, authorization);

			OlapRoleFlatSchemasProfile profile;
			// A null expression gives a profile with no schema statements or expressions, which
			// authorizes every schema because its default access is READ_WRITE.
			if (authorization != null) {
				List<MdxAuthorizationSchemaStatement> schemaStatements = validateSchemaStatements(context, authorization);
				List<MdxAuthorizationSchemaExpressionPP> schemaExpressions = validateSchemaExpressions(context, authorization);
				profile = new OlapRoleFlatSchemasProfile(defaultSchemaAccess, drillthroughDenied, schemaStatements, schemaExpressions);
			}
			else {
				profile = new OlapRoleFlatSchemasProfile(defaultSchemaAccess, drillthroughDenied);
			}
			me.setValidatedDefinition(profile);
		}
		catch (CdMdxScannerException | MdxParserException e) {
			// Reports the error against the definition line when the exception carries a location,
			// and with -1 otherwise. No profile is set, so later schema checks on this definition
			// throw.
			CdErrorLocation location = e.getLocation();
			int lineNumber = location != null ? location.lineNumber() : -1;
			OlapLoggers.AUTHORIZATION.error("[auth] invalid flat authorization definition [line:" + lineNumber + "]", e);
			context.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID_X, lineNumber, e.getMessage());
		}
	}

	/**
	 * A null result stands for no schema access, and any deny-schemas statement wins over a
	 * default access statement. Otherwise a default access statement gives READ_WRITE when it is
	 * marked write and READ when not. With neither, the default is READ_WRITE.
	 */
	@Nullable
	private OlapRoleAccess validateDefaultSchemaAccess(OlapRoleDefinitionValidationContext context, @Nullable MdxAuthorizationExpression authorization) {
		if (authorization == null) {
			return defaultSchemaAccess();
		}
		for (MdxAuthorizationSchemaStatement statement : authorization.getSchemaStatements()) {
			if (statement instanceof MdxAuthorizationDenySchemasStatement) {
				return null;
			}
		}
		MdxAuthorizationSchemaAccessStatement defaultAccessStatement = authorization.getDefaultAccess();
		if (defaultAccessStatement != null) {
			return defaultAccessStatement.isWrite() ? OlapRoleAccess.READ_WRITE : OlapRoleAccess.READ;
		}
		return defaultSchemaAccess();
	}

	private static OlapRoleAccess defaultSchemaAccess() {
		return OlapRoleAccess.READ_WRITE; // read/write by default
	}

	/**
	 * Any drillthrough clause in the expression marks drillthrough as denied; its content is not
	 * inspected.
	 */
	private boolean validatedDrillthroughDenied(OlapRoleDefinitionValidationContext context, @Nullable MdxAuthorizationExpression authorization) {
		if (authorization == null) {
			return false;
		}
		return authorization.getDrillthrough() != null;
	}

	/**
	 * Deny-schemas statements are skipped here because they already show up as a null default
	 * access. Names are compared in lower case, and the first duplicate stops the scan with an
	 * error. For example, +Sales then -SALES yields the error for SALES and a list holding only
	 * +Sales.
	 */
	private List<MdxAuthorizationSchemaStatement> validateSchemaStatements(
		OlapRoleDefinitionValidationContext context,
		@Nullable MdxAuthorizationExpression authorization)
	{
		List<MdxAuthorizationSchemaStatement> schemaStatements = new ArrayList<>();
		if (authorization == null) {
			return schemaStatements;
		}
		Set<String> schemaNames = new HashSet<>();
		for (MdxAuthorizationSchemaStatement schemaStatement : authorization.getSchemaStatements()) {
			if (schemaStatement instanceof MdxAuthorizationDenySchemasStatement) {
				continue;
			}
			String schemaName = schemaStatement.getName().toLowerCase();
			if (schemaNames.contains(schemaName)) {
				context.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "duplicated schema : " + schemaStatement.getName());
				break;
			}
			schemaStatements.add(schemaStatement);
			schemaNames.add(schemaName);
		}

		return schemaStatements;
	}

	/**
	 * Same duplicate rule for per-schema expressions: names are lowercased, and at the first
	 * repeat an error is added and the list read so far is returned.
	 */
	private List<MdxAuthorizationSchemaExpressionPP> validateSchemaExpressions(
		OlapRoleDefinitionValidationContext context,
		@Nullable MdxAuthorizationExpression authorization)
	{
		List<MdxAuthorizationSchemaExpressionPP> schemaExpressions = new ArrayList<>();

		if (authorization == null) {
			return schemaExpressions;
		}

		Set<String> schemaNames = new HashSet<>();
		for (MdxAuthorizationSchemaExpressionPP schemaExpression : authorization.getSchemaExpressions()) {
			String schemaName = schemaExpression.getName().toLowerCase();
			if (schemaNames.contains(schemaName)) {
				context.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "duplicated schema authorization : " + schemaExpression.getName());
				break;
			}
			schemaExpressions.add(schemaExpression);
			schemaNames.add(schemaName);
		}

		return schemaExpressions;
	}
}
