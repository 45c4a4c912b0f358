/*
 * Validates one hierarchy permission inside a role's dimension. It requires a name and a
 * member-names type. Only for the two selection types does it parse the authorized-members MDX and
 * the default-member MDX. For each parse, a CdMdxException or CdRuntimeException is logged and
 * turned into a role-definition error that carries the hierarchy name. Each parse has its own
 * error code.
 */
package rallemex.iccube.authorization.validation.hierarchy;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

import java.util.UUID;

public class OlapRoleHierarchyDefinitionValidator extends
	OlapRoleAbstractDefinitionValidator<OlapRoleDimensionDefinition, OlapRoleHierarchyDefinition> {

    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDimensionDefinition owner,
	    OlapRoleHierarchyDefinition me) {

	validateNotBlankField(context, OlapRoleHierarchyDefinition.NAME, me.getName());
	validateNotNullField(context, OlapRoleHierarchyDefinition.AUTHORIZED_MEMBER_NAMES_TYPE,
		me.getAuthorizedMemberNamesType());
	// Switching on a null enum would throw a NullPointerException, so a missing type stops here
	// after the not-null error is recorded.
	if (me.getAuthorizedMemberNamesType() == null) {
	    return;
	} // if

	// Any type other than the two selection types skips both MDX checks.
	switch (me.getAuthorizedMemberNamesType()) {
	case SELECTION:
	case ALL_MINUS_SELECTION:
	    // these 2 are MDX values for the filter so,
	    // try to parse the filter expression
	    validateMembersMdxExpression(context, me);

	    // also ensure that the default member filter is valid or at least
	    // parsable
	    validateDefaultMemberMdxExpression(context, me);
	    break;
	default:
	    // do nothing
	    break;
	} // switch
    } // doValidate

    private void validateMembersMdxExpression(OlapRoleDefinitionValidationContext context,
	    OlapRoleHierarchyDefinition hierarchyDefinition) {

	OlapRoleDefinitionErrorManager errorManager = context.getErrorManager();

	try {
	    String mdx = hierarchyDefinition.getAuthorizedMemberNames();
	    // A null or blank member expression is not parsed, and no error is raised for it here.
	    if (!CdStringUtils.isNullOrBlank(mdx)) {
		// A fresh random identifier is passed on every parse call.
		parseValueExpression(context, mdx, UUID.randomUUID().toString());
	    } // if
	} catch (CdMdxException ex) {
	    LOGGER.error("Role hierarchy permissions setup : reporting an MDX (members) parsing error", ex);
	    errorManager
		    .addError(new OlapRoleDefinitionError(ex.getError(),
			    OlapRoleDefinitionErrorCode.MDX_PARSE_HIERARCHY_MEMBERS_ERROR,
			    hierarchyDefinition.getName(), ex.getError()));
	} catch (CdRuntimeException ex) {
	    LOGGER.error("Role hierarchy permissions setup : reporting an MDX (members) parsing error", ex);
	    errorManager
		    .addError(new OlapRoleDefinitionError(ex.getError(),
			    OlapRoleDefinitionErrorCode.MDX_PARSE_HIERARCHY_MEMBERS_ERROR,
			    hierarchyDefinition.getName(), ex.getError()));
	} // catch
    } // validateMembersMdxExpression

    private void validateDefaultMemberMdxExpression(OlapRoleDefinitionValidationContext context,
	    OlapRoleHierarchyDefinition hierarchyDefinition) {

	OlapRoleDefinitionErrorManager errorManager = context.getErrorManager();

	try {
	    String mdx = hierarchyDefinition.getDefaultMember();
	    // A null default member is allowed and skips the check. A non-null blank value gets a
	    // blank-field error and is still handed to the parser.
	    if (mdx != null) {
		validateNotBlankField(context, OlapRoleHierarchyDefinition.DEFAULT_MEMBER_NAME, mdx);
		parseValueExpression(context, mdx, UUID.randomUUID().toString());
	    } // if
	} catch (CdMdxException ex) {
	    LOGGER.error("Role hierarchy permissions setup : reporting an MDX (default member) parsing error", ex);
	    errorManager
		    .addError(new OlapRoleDefinitionError(ex.getError(),
			    OlapRoleDefinitionErrorCode.MDX_PARSE_HIERARCHY_DEFAULT_MEMBER_ERROR,
			    hierarchyDefinition.getName(), ex.getError()));
	} catch (CdRuntimeException ex) {
	    LOGGER.error("Role hierarchy permissions setup : reporting an MDX (default member) parsing error", ex);
	    errorManager
		    .addError(new OlapRoleDefinitionError(ex.getError(),
			    OlapRoleDefinitionErrorCode.MDX_PARSE_HIERARCHY_DEFAULT_MEMBER_ERROR,
			    hierarchyDefinition.getName(), ex.getError()));
	} // catch
    } // validateDefaultMemberMdxExpression
} // OlapRoleHierarchyDefinitionValidator
