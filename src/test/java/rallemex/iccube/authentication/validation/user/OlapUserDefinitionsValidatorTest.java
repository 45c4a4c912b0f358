/*
 * Reads a users file written to a temporary directory, as the repository reads it, and validates
 * it. Validation runs against a proxy permissions service that knows only the roles analyst and
 * viewer. A valid file gives no errors and its users keep their locale and roles in order. A file
 * with a duplicate user, an unknown role, a repeated role and a user missing fields gives one
 * error code for each problem, in the order they are reported.
 */
package rallemex.iccube.authentication.validation.user;

import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.authentication.definition.OlapUserDefinition;
import rallemex.iccube.authentication.definition.OlapUserDefinitions;
import rallemex.iccube.authentication.errors.OlapUserDefinitionError;
import rallemex.iccube.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.iccube.authentication.errors.OlapUserDefinitionErrorManager;
import rallemex.iccube.authentication.validation.common.OlapUserDefinitionValidationContext;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OlapUserDefinitionsValidatorTest {

    /**
     * JUnit injects a new directory for each test, so each read writes its own users file.
     */
    @TempDir
    Path dir;

    /**
     * Reads the users file as the repository does.
     */
    private OlapUserDefinitions read(String xml) throws Exception {
        // The file must carry FULL_FILE_NAME, and unmarshall is expected to record it as the
        // users' XML file.
        final File file = dir.resolve(OlapUserDefinitions.FULL_FILE_NAME).toFile();
        Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
        final OlapUserDefinitions users = CdXmlUtils.unmarshall(OlapUserDefinitions.FILE_ENCODING, file, OlapUserDefinitions.class);
        assertEquals(file, users.getXmlFile());
        return users;
    }

    /**
     * Validates the users against the roles "analyst" and "viewer", collecting every error.
     */
    private static List<OlapUserDefinitionErrorCode> validate(OlapUserDefinitions users) {
        // Every method called through this proxy returns true only when its first argument is
        // analyst or viewer. Any other role name, such as ghost, is unknown.
        final IOlapPermissionsService roles = (IOlapPermissionsService) Proxy.newProxyInstance(OlapUserDefinitionsValidatorTest.class.getClassLoader(),
                new Class<?>[]{IOlapPermissionsService.class},
                (proxy, method, args) -> "analyst".equals(args[0]) || "viewer".equals(args[0]));
        // The manager collects the reported errors, which are read back afterwards with getErrors.
        final OlapUserDefinitionErrorManager errorManager = new OlapUserDefinitionErrorManager(false);
        users.getValidator().validate(new OlapUserDefinitionValidationContext(errorManager, roles), null, users);
        // Only the codes are kept, in the order the validator reported them, so the expected lists
        // compare by position.
        return errorManager.getErrors().stream().map(OlapUserDefinitionError::getCode).toList();
    }

    @Test
    void readsAndValidatesUsersFile() throws Exception {
        final OlapUserDefinitions users = read("""
                <users revisionNumber="3">
                  <user name="ann" password="pw" locale="en_US"><role>analyst</role></user>
                  <user name="bob" password="pw"><role>analyst</role><role>viewer</role></user>
                </users>""");
        // Two distinct users whose roles are all known give no error.
        assertEquals(List.of(), validate(users));

        final List<OlapUserDefinition> list = users.getUserDefinitions();
        assertEquals(2, list.size());
        // locale="en_US" is parsed to Locale.US, while bob, who has no locale attribute, is not
        // checked.
        assertEquals(Locale.US, list.get(0).getLocale());
        // bob's roles keep the order of their role elements.
        assertEquals(List.of("analyst", "viewer"), list.get(1).getValidatedRoles());
    }

    /**
     * The second ann gives the duplicated user name, ghost the unknown role, and viewer given
     * twice the duplicated role name. carl then adds one FIELD_IS_EMPTY and one FIELD_IS_NULL.
     */
    @Test
    void reportsDuplicateUserUnknownRoleAndMissingFields() throws Exception {
        // carl has neither a password nor any role element
        assertEquals(List.of(
                        OlapUserDefinitionErrorCode.USER_DUPLICATED_NAME,
                        OlapUserDefinitionErrorCode.ROLE_UNKNOWN,
                        OlapUserDefinitionErrorCode.ROLE_DUPLICATED_NAME,
                        OlapUserDefinitionErrorCode.FIELD_IS_EMPTY,
                        OlapUserDefinitionErrorCode.FIELD_IS_NULL),
                validate(read("""
                        <users revisionNumber="1">
                          <user name="ann" password="pw"><role>analyst</role></user>
                          <user name="ann" password="pw"><role>ghost</role><role>viewer</role><role>viewer</role></user>
                          <user name="carl"/>
                        </users>""")));
    }
}
