/*
 * Checks that a roles XML file is read and validated as at startup, and that validation gathers
 * the problems of a file into one exception. Each test hands XML text to read, which writes it
 * into the per-test temporary directory and unmarshalls it with JAXB, after the listeners were
 * registered once before all tests. validate then runs the shared validation helper, which throws
 * OlapContextualBigException holding the error list when anything is wrong. The first test also
 * builds application permissions from the validated roles; the others compare the error codes,
 * their order and some of their parameters.
 */
package rallemex.iccube.authorization.validation.role;

import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.applications.builder.OlapRoleApplicationPermissionsBuilder;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationHelper;
import rallemex.iccube.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.component.schemas.OlapEngineEmptySchemaDefFactoryHelper;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapRoleDefinitionsValidatorTest {

    /**
     * JUnit injects a new temporary directory for each test method and deletes it afterwards, so a
     * file written by one test never reaches another.
     */
    @TempDir
    Path dir;

    /**
     * Runs once, before any test, so the listeners are already registered when read first
     * unmarshalls a file; JUnit requires the method to be static.
     */
    @BeforeAll
    static void registerJaxbListeners() {
        OlapBuilderSchemaDefFactoryJaxbHelper.registerJaxbListeners();
    }

    private OlapRoleDefinitions read(String xml) throws Exception {
        // The file always takes the roles file's own name, so a second call in the same test
        // replaces the first XML rather than adding a file; Files.writeString truncates an
        // existing file by default.
        final File file = dir.resolve(OlapRoleDefinitions.FULL_FILE_NAME).toFile();
        Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
        return CdXmlUtils.unmarshall(OlapRoleDefinitions.FILE_ENCODING, file, OlapRoleDefinitions.class);
    }

    /**
     * Validates the way the permissions service does at startup: applications only, no schema.
     */
    private static void validate(OlapRoleDefinitions roles) throws OlapContextualBigException {
        // Each call builds its own repository, properties, error manager and request id, so no
        // object is shared between two validations.
        final OlapFunctionRepository functions = new OlapFunctionRepository();
        final OlapRoleDefinitionValidationContext context = new OlapRoleDefinitionValidationContext(OlapRequestId.next(OlapRequestType.TEST),
                new OlapProperties(List.of()), functions, new OlapRoleDefinitionErrorManager(false), new OlapEngineEmptySchemaDefFactoryHelper(),
                true, false, false);
        // Returns normally when the roles are valid; otherwise the thrown exception carries the
        // errors found, which the tests read with getErrors.
        OlapRoleDefinitionValidationHelper.validateDefinition(context, null, roles);
    }

    @Test
    void readsOlderRolesFileAndBuildsApplicationPermissions() throws Exception {
        // no ux, alert, dashboard application, gadget nor data sources entries: older files lack them
        final OlapRoleDefinitions roles = read("""
                <roles revisionNumber="2">
                  <role name="admins" fullControl="true"/>
                  <role name="analyst" fullControl="false">
                    <applications>
                      <xmla><feature name="app.xmla.all" enabled="true"/></xmla>
                      <gvi><feature name="app.gvi.all" enabled="false"/></gvi>
                      <mdxIde><feature name="app.mdxIde.all" enabled="true"/></mdxIde>
                      <builder><feature name="app.builder.all" enabled="false"/></builder>
                      <reportDocManagement><feature name="app.reportDocManagement.reader" enabled="true"/></reportDocManagement>
                      <monitoring>
                        <feature name="app.monitoring.counters" enabled="true"/>
                        <feature name="app.monitoring.users" enabled="false"/>
                      </monitoring>
                      <reportDashboard><feature name="app.reportDashboard.reader" enabled="true"/></reportDashboard>
                    </applications>
                  </role>
                </roles>""");
        // Passing validation shows that the application entries absent from this older file are
        // not reported.
        validate(roles);

        final OlapRoleApplicationPermissionsBuilder builder = new OlapRoleApplicationPermissionsBuilder();
        // assertSame, not assertEquals: a role with fullControl true yields the shared
        // FULL_CONTROL instance itself rather than an equal copy.
        assertSame(OlapRoleApplicationPermissions.FULL_CONTROL, builder.createApplicationPermissions(roles.getRoleDefinition("admins")));

        final OlapRoleApplicationPermissions analyst = builder.createApplicationPermissions(roles.getRoleDefinition("analyst"));
        assertTrue(analyst.isXmlaEnabled());
        assertFalse(analyst.isGviEnabled());
        assertTrue(analyst.isMonitoringCountersEnabled());
        assertFalse(analyst.isMonitoringUsersEnabled());
        // The assert method throws the feature exception for a disabled feature, where the
        // matching is method only returns false.
        assertThrows(OlapRoleAuthorizationApplicationFeatureException.class, analyst::assertMonitoringUsersEnabled);
        assertTrue(analyst.isReportDocManagementReaderEnabled());
        // Only the reader feature is listed, so the editor stays off.
        assertFalse(analyst.isReportDocManagementEditorEnabled());
        // the applications missing from the file are added on reading: ux enabled, alert disabled,
        // the gadgets taking the read-only access of the dashboards
        assertTrue(analyst.isUxEnabled());
        assertFalse(analyst.isAlertEnabled());
        assertTrue(analyst.isReportDashboardReaderEnabled());
        assertFalse(analyst.isReportGadgetWriterEnabled(false));
    }

    @Test
    void reportsDuplicateRoleAndInvalidApplications() throws Exception {
        // Expected problems, by role: analyst appears twice; viewer lists a second xmla feature,
        // lacks reportDocManagement and enables both dashboard features; empty has an applications
        // element with no content. Unlike ux or alert in the older file, a missing
        // reportDocManagement is reported.
        final OlapRoleDefinitions roles = read("""
                <roles revisionNumber="1">
                  <role name="analyst" fullControl="true"/>
                  <role name="analyst" fullControl="true"/>
                  <role name="viewer" fullControl="false">
                    <applications>
                      <xmla><feature name="app.xmla.all" enabled="true"/><feature name="app.xmla.read" enabled="true"/></xmla>
                      <gvi><feature name="app.gvi.all" enabled="false"/></gvi>
                      <mdxIde><feature name="app.mdxIde.all" enabled="true"/></mdxIde>
                      <builder><feature name="app.builder.all" enabled="false"/></builder>
                      <monitoring><feature name="app.monitoring.counters" enabled="true"/></monitoring>
                      <reportDashboard>
                        <feature name="app.reportDashboard.reader" enabled="true"/>
                        <feature name="app.reportDashboard.editor" enabled="true"/>
                      </reportDashboard>
                    </applications>
                  </role>
                  <role name="empty" fullControl="false">
                    <applications/>
                  </role>
                </roles>""");
        // assertThrows returns the exception, which gives access to the collected errors;
        // validation goes on past the first problem.
        final OlapContextualBigException ex = assertThrows(OlapContextualBigException.class, () -> validate(roles));

        final List<? extends OlapContextualError> errors = ex.getErrors();
        // The order is part of the comparison: the duplicate name first, then viewer's three
        // errors, then the null field of empty.
        assertEquals(List.of(OlapRoleDefinitionErrorCode.ROLE_DUPLICATED_NAME, OlapRoleDefinitionErrorCode.APP_UNEXPECTED_FEATURE,
                        OlapRoleDefinitionErrorCode.APP_MISSING_PERMISSION, OlapRoleDefinitionErrorCode.APP_MULTI_SELECT_FEATURE,
                        OlapRoleDefinitionErrorCode.FIELD_IS_NULL),
                errors.stream().map(OlapContextualError::getCode).toList());
        // For the unexpected-feature error, parameter 1 names the extra feature.
        assertEquals("app.xmla.read", errors.get(1).getParams()[1]);
        // For the missing-permission error, parameter 0 names the absent application.
        assertEquals("app.reportDocManagement", errors.get(2).getParams()[0]);
    }

    @Test
    void reportsMissingFeaturesAndTypelessNameListsWithoutFailing() throws Exception {
        // Every application is present and well formed except xmla, whose element holds no
        // feature, so exactly one error is expected.
        final OlapRoleDefinitions noFeatures = read("""
                <roles revisionNumber="1">
                  <role name="noFeatures" fullControl="false">
                    <applications>
                      <xmla/>
                      <gvi><feature name="app.gvi.all" enabled="false"/></gvi>
                      <mdxIde><feature name="app.mdxIde.all" enabled="true"/></mdxIde>
                      <builder><feature name="app.builder.all" enabled="false"/></builder>
                      <reportDocManagement><feature name="app.reportDocManagement.reader" enabled="true"/></reportDocManagement>
                      <monitoring><feature name="app.monitoring.counters" enabled="false"/></monitoring>
                      <reportDashboard><feature name="app.reportDashboard.reader" enabled="true"/></reportDashboard>
                    </applications>
                  </role>
                </roles>""");
        // ex is reassigned below for the schemas check.
        OlapContextualBigException ex = assertThrows(OlapContextualBigException.class, () -> validate(noFeatures));
        assertEquals(List.of(OlapRoleDefinitionErrorCode.APP_MISSING_FEATURES), ex.getErrors().stream().map(OlapContextualError::getCode).toList());

        // the schemas checked alone, as when roles are validated against the schema factories
        final OlapRoleDefinitions noTypes = read("""
                <roles revisionNumber="1">
                  <role name="noSchemaType" fullControl="false">
                    <schemas defaultSchemaAccess="READ">
                      <authorizedSchemaNames><name>Shop</name></authorizedSchemaNames>
                      <schema name="Shop" access="READ"><authorizedDimensionNames type="ALL"/><authorizedCubeNames type="ALL"/></schema>
                    </schemas>
                  </role>
                  <role name="noCubeType" fullControl="false">
                    <schemas defaultSchemaAccess="READ">
                      <authorizedSchemaNames type="ALL"/>
                      <schema name="Shop" access="READ"><authorizedDimensionNames type="ALL"/><authorizedCubeNames/></schema>
                    </schemas>
                  </role>
                </roles>""");
        // Unlike validate, this context passes false, true, false as its three flags, the setting
        // the comment above ties to checking schemas alone; these roles have no applications and
        // draw no error for it.
        final OlapRoleDefinitionValidationContext context = new OlapRoleDefinitionValidationContext(OlapRequestId.next(OlapRequestType.TEST),
                new OlapProperties(List.of()), new OlapFunctionRepository(), new OlapRoleDefinitionErrorManager(false), new OlapEngineEmptySchemaDefFactoryHelper(),
                false, true, false);
        // Expected: noSchemaType's authorizedSchemaNames holds a name but no type, and that name
        // Shop cannot be resolved; noCubeType's authorizedCubeNames has no type. Elements carrying
        // type ALL raise nothing.
        ex = assertThrows(OlapContextualBigException.class, () -> OlapRoleDefinitionValidationHelper.validateDefinition(context, null, noTypes));
        // the name Shop is unknown as there are no schema factories
        assertEquals(List.of(OlapRoleDefinitionErrorCode.AUTHORIZED_SCHEMA_NAMES_TYPE_IS_NULL, OlapRoleDefinitionErrorCode.SCHEMA_PERMISSION_NAME_UNKNOWN,
                        OlapRoleDefinitionErrorCode.AUTHORIZED_CUBE_NAMES_TYPE_IS_NULL),
                ex.getErrors().stream().map(OlapContextualError::getCode).toList());
    }
}
