/*
 * Validates a schema perspective. It first requires the perspectives licence; without it only that
 * one error is added. When licensed, it checks that a default perspective names no cube and that a
 * non-default one names a cube. It then parses the MDX definition and turns a parse failure into
 * an error on the definition field.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderPerspective;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;

public class OlapBuilderPerspectivesValidator extends OlapBuilderValidator<IOlapBuilderSchemaDef, OlapBuilderPerspective> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, OlapBuilderPerspective perspective) {
        // When perspectives are not licensed, the cube and definition checks are skipped entirely.
        if (!context.isPerspectivesLicensed()) {
            context.addError(OlapBuilderErrorCode.PERSPECTIVE_NOT_LICENSED);
        }
        else {
            boolean isDefault = perspective.isDefault();
            IOlapBuilderCubeDef cube = perspective.getCube();

            // The two cases are exclusive: a default perspective with a cube and a non-default one
            // without a cube each add their own error, and every other combination passes.
            if (isDefault && cube != null) {
                context.addError(OlapBuilderErrorCode.PERSPECTIVE_DEFAULT_WITH_CUBE, perspective.getName(), cube.getName());
            }
            else if (!isDefault && cube == null) {
                context.addError(OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_MISSING_CUBE, perspective.getName());
            }

            // The definition is parsed even when a cube error was just added, so both kinds of
            // problem are reported together.
            MdxParsingContext parsingContext = context.setupParsingContext();
            try {
                MdxParser.parsePerspective(parsingContext, perspective.getDefinition(), "no hash");
            }
            catch (CdMdxException ex) {
                // The parser error's location is attached so the fault can be pointed to inside
                // the definition text, and the message includes the perspective name.
                context.addError(OlapBuilderPerspective.DEFINITION, ex.getError().getLocation(), OlapBuilderErrorCode.PERSPECTIVE_DEFINITION_PARSER_ERROR, perspective.getName(), ex.getError());
            }
        }
    }

}
