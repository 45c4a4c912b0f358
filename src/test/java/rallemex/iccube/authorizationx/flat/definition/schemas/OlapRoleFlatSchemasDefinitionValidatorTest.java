/*
 * Exercises the line-based schema permissions text: each test wraps a text in a definition,
 * attaches it to a role, validates it through the shared helper and reads the parsed result back
 * from that same definition. The tests cover explicit grants, the defaults of empty text, single
 * denials, denying every schema, and the errors for an unknown or duplicated line.
 */
package rallemex.iccube.authorizationx.flat.definition.schemas;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationHelper;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.component.schemas.OlapEngineEmptySchemaDefFactoryHelper;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestType;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapRoleFlatSchemasDefinitionValidatorTest {

    /**
     * One repository is shared by every validation in the class.
     */
    private static final OlapFunctionRepository FUNCTIONS = new OlapFunctionRepository();

    /**
     * Validates the schema permissions of a role the way an on-the-fly role is set up (no schema
     * needed) and returns the parsed permissions.
     */
    private static OlapRoleFlatSchemasDefinition validate(String definition) throws OlapContextualBigException {
        final OlapRoleDefinition role = new OlapRoleDefinition("analyst");
        final OlapRoleFlatSchemasDefinition schemas = new OlapRoleFlatSchemasDefinition(definition);
        role.setSchemasPermissions(schemas);
        final OlapRoleDefinitionValidationContext context = new OlapRoleDefinitionValidationContext(OlapRequestId.next(OlapRequestType.TEST),
                new OlapProperties(List.of()), FUNCTIONS, new OlapRoleDefinitionErrorManager(false), new OlapEngineEmptySchemaDefFactoryHelper(),
                false, true, false);
        // Validation leaves its result in the definition object itself, which is why the object
        // created above is returned and then queried with getValidatedDefinition.
        OlapRoleDefinitionValidationHelper.validateDefinition(context, null, role);
        return schemas;
    }

    @Test
    void parsesSchemaPermissions() throws Exception {
        // R gives READ, -drillthrough denies drillthrough by default, and the two schema lines
        // authorize Sales and Budget: names match without regard to case, so SALES passes, and the
        // square brackets are dropped, so [Budget] matches Budget. HR, named nowhere, is refused.
        final OlapRoleFlatSchemasProfile profile = validate("+schemaAccess R\n-drillthrough\n+schema Sales\n+schema [Budget]\n").getValidatedDefinition();
        assertEquals(OlapRoleAccess.READ, profile.defaultSchemaAccess());
        assertTrue(profile.defaultDrillthroughDenied());
        assertTrue(profile.isSchemaAuthorized("SALES"));
        assertTrue(profile.isSchemaAuthorized("Budget"));
        assertFalse(profile.isSchemaAuthorized("HR"));
    }

    @Test
    void appliesDefaultsDeniesAndDenyAll() throws Exception {
        // Empty text defaults to READ_WRITE with drillthrough allowed, and authorizes Sales though
        // it names no schema.
        final OlapRoleFlatSchemasProfile empty = validate("").getValidatedDefinition();
        assertEquals(OlapRoleAccess.READ_WRITE, empty.defaultSchemaAccess());
        assertFalse(empty.defaultDrillthroughDenied());
        assertTrue(empty.isSchemaAuthorized("Sales"));

        // A single deny leaves the rest open: hr is refused, matched against HR without regard to
        // case, while Sales stays authorized; here the definition answers directly, not through
        // its profile.
        final OlapRoleFlatSchemasDefinition minus = validate("-schema HR");
        assertFalse(minus.isSchemaAuthorized("hr"));
        assertTrue(minus.isSchemaAuthorized("Sales"));

        // -schemas outweighs the W access given on the line before: no default access remains and
        // Sales is refused.
        final OlapRoleFlatSchemasProfile denyAll = validate("+schemaAccess W\n-schemas").getValidatedDefinition();
        assertNull(denyAll.defaultSchemaAccess());
        assertFalse(denyAll.isSchemaAuthorized("Sales"));
    }

    @Test
    void reportsInvalidAndDuplicatedLines() {
        // Only the third line, +bogus Sales, is wrong; the first two are accepted in this order.
        final OlapContextualBigException invalid = assertThrows(OlapContextualBigException.class, () -> validate("-drillthrough\n+schemaAccess R\n+bogus Sales"));
        final OlapContextualError error = invalid.getErrors().get(0);
        assertEquals(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID_X, error.getCode());
        // Parameter 0 holds the line number counted from 1, here 3.
        assertEquals(3, error.getParams()[0]);

        // Sales and sales name the same schema once case is ignored, so the second line is a
        // duplicate, reported with a code other than the one for an unknown line.
        final OlapContextualBigException duplicated = assertThrows(OlapContextualBigException.class, () -> validate("+schema Sales\n+schema sales"));
        assertEquals(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, duplicated.getErrors().get(0).getCode());
    }
}
