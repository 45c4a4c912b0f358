/*
 * Turns a schema-permission definition's text into an MDX authorization expression, using the
 * engine properties and function repository taken from the validation context. A fresh parsing
 * context, schema function snapshot and member property manager are built on every call, so
 * nothing is shared between parses. Scanner and parser errors propagate to the caller, which is
 * the validator.
 */
package rallemex.iccube.authorizationx.flat.definition.schemas;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatSchemasDefinitionParser {

	@Nullable
	public MdxAuthorizationExpression parse(OlapRoleDefinitionValidationContext context, OlapRoleFlatSchemasDefinition definition)
		throws CdMdxScannerException, MdxParserException {
		OlapProperties properties = context.getEngineProperties();
		OlapFunctionRepository functionRepository = context.getEngineFunctionRepository();

		OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);
		OlapIntrinsicMemberPropertyManager memberPropertyManager = new OlapIntrinsicMemberPropertyManager(true);
		MdxParsingContext parsingContext = new MdxParsingContext(properties, functionRepository, schemaFunctionRepository.createSnapshot(), memberPropertyManager, true);

		// The result may be null; the validator then falls back to default access with no
		// per-schema rules.
		MdxAuthorizationExpression authorization = MdxParser.parseAuthorization(parsingContext, definition.getDefinition(), "authorization-no-hash");
		return authorization;
	}
}
