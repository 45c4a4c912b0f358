/*
 * Loads a small schema, Shop, with cubes Sales and Budget over one CSV table, and writes a roles
 * file under the work directory. The statements run through IcCubeTestServer, some as a role
 * through the //#User annotation, and each printed line is reduced to its cells or kept as an
 * error. The tests check what a role sees in both the schemasNG text form and the schemas XML
 * form, including the total when member rights apply to cells. They also check that roles take
 * effect only with the accessRights licence attribute, and how invalid roles are reported and
 * refused.
 */
package rallemex.iccube.authorization.permissions.service;

import rallemex.iccube.IcCubeTestServer;
import rallemex.iccube.info.OlapLixContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The roles of the roles directory applied to a loaded schema, the statements run by the
 * administrator as a role (//#User annotation).
 */
class OlapRolePermissionsTest {

  /**
   * Every role here carries this block of application features. The broken role below, which lacks
   * it, is reported as ROLES_FIELD_IS_NULL for applicationsPermissions.
   */
  private static final String APPLICATIONS = """
      <applications>
        <xmla><feature name="app.xmla.all" enabled="true"/></xmla>
        <gvi><feature name="app.gvi.all" enabled="false"/></gvi>
        <mdxIde><feature name="app.mdxIde.all" enabled="true"/></mdxIde>
        <builder><feature name="app.builder.all" enabled="false"/></builder>
        <reportDocManagement><feature name="app.reportDocManagement.reader" enabled="true"/></reportDocManagement>
        <monitoring><feature name="app.monitoring.counters" enabled="false"/></monitoring>
        <reportDashboard><feature name="app.reportDashboard.reader" enabled="true"/></reportDashboard>
      </applications>""";

  /**
   * In the text form, the role drops cube Budget and measure Qty from schema Shop and allows only
   * the France tuple of Country. The results below show France alone, Qty unknown and Budget
   * unknown for this role.
   */
  private static final String FRANCE = """
      <role name="france" fullControl="false">%s
        <schemasNG><definition>
      : schema Shop
      - cube Budget
      - measure [Sales].[Measures].[Qty]
      + tuples {[Country].[Country].[France]}
        </definition></schemasNG>
      </role>""".formatted(APPLICATIONS);

  /**
   * JUnit gives each test fresh directories, so the CSV, schema and roles files do not carry over
   * between tests.
   */
  @TempDir
  Path cubes;

  /**
   * The work directory holds the server's data and the roles directory written by run.
   */
  @TempDir
  Path work;

  /**
   * Runs the statements on the schema Shop (cubes Sales and Budget) with the given roles file.
   */
  private List<String> run(OlapLixContent lix, String roles, String... mdx) throws Exception {
    // Amount sums to 10 + 20 + 7 = 37 and qty to 1 + 2 + 3 = 6, the totals the administrator sees.
    Files.writeString(cubes.resolve("sales.csv"), "country,amount,qty\nFrance,10,1\nGermany,20,2\nSpain,7,3\n");
    // Both cubes read the same sales table, and Budget's only measure sums the amount column
    // again. Hiding the cube is therefore the only thing that keeps a role from reading the
    // amounts through it.
    Files.writeString(cubes.resolve("Shop.icc-schema"), """
        <?xml version="1.0" encoding="UTF-8"?>
        <schemaFactory revisionNumber="0">
          <schemaDefinition name="Shop" group="Test">
            <fileCSV name="csv" directory="${EXAMPLE}">
              <csvDataTable id="sales" tableName="sales.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
                <column name="country" type="STRING"/><column name="amount" type="DOUBLE"/><column name="qty" type="DOUBLE"/>
                <columnSeparator>,</columnSeparator>
              </csvDataTable>
            </fileCSV>
            <dimension id="country" name="Country" dataTableId="sales">
              <multiLevelHierarchy uuid="country-h" name="Country" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
                <level uuid="country-l" name="Country"><nameCol name="country"/><orderType>BY_NAME</orderType></level>
              </multiLevelHierarchy>
            </dimension>
            <cube id="sales-cube" name="Sales">
              <defaultFacts uuid="sales-facts" measureGroupName="Sales" dataTableId="sales">
                <links dimensionId="country"><viewLinks type="LAST_LEVEL"><fromColumns name="country"/><toColumns name="country"/></viewLinks></links>
                <measure uuid="amount" name="Amount" aggregationType="SUM"><dataColumn name="amount"/></measure>
                <measure uuid="qty" name="Qty" aggregationType="SUM"><dataColumn name="qty"/></measure>
              </defaultFacts>
            </cube>
            <cube id="budget-cube" name="Budget">
              <defaultFacts uuid="budget-facts" measureGroupName="Budget" dataTableId="sales">
                <links dimensionId="country"><viewLinks type="LAST_LEVEL"><fromColumns name="country"/><toColumns name="country"/></viewLinks></links>
                <measure uuid="budget" name="Budget" aggregationType="SUM"><dataColumn name="amount"/></measure>
              </defaultFacts>
            </cube>
          </schemaDefinition>
        </schemaFactory>
        """);
    // The given role elements are wrapped in a roles element with a revision number and written
    // where the server looks for its roles, under work/roles.
    Files.writeString(Files.createDirectories(work.resolve("roles")).resolve("icCubeRoles.icc-roles"), "<roles revisionNumber=\"1\">" + roles + "</roles>");
    // Each printed line is turned into its cells, or kept as is when it is an error.
    return IcCubeTestServer.run(lix, cubes, work, "Shop", mdx).stream().map(OlapRolePermissionsTest::cells).toList();
  }

  /**
   * The cells of a printed result as "name=value" (the members on axis 0), or the printed error.
   */
  private static String cells(String line) {
    // Lines that are not JSON objects are errors or startup reports and are passed through
    // unchanged.
    if (!line.startsWith("{")) {
      return line;
    }
    StringBuilder text = new StringBuilder();
    for (JsonElement column : JsonParser.parseString(line).getAsJsonObject().getAsJsonArray("columns")) {
      // Each column's name is joined to the first of its values as JSON text, so numbers keep
      // their decimal, as in Amount=37.0. Only single-row results are shown whole.
      text.append(column.getAsJsonObject().get("name").getAsString()).append('=').append(column.getAsJsonObject().get("values").getAsJsonArray().get(0)).append(' ');
    }
    // trim drops the space left after the last cell.
    return text.toString().trim();
  }

  @Test
  void aRoleSeesOnlyWhatItsSchemaPermissionsAllow() throws Exception {
    // accessRights is granted so the roles file is read. The last statement names spain, a role
    // the file does not define.
    List<String> lines = run(IcCubeTestServer.licence("accessRights", true), FRANCE,
                             "SELECT [Measures].Members ON 0 FROM [Sales]",
                             "SELECT [Country].[Country].[Country].Members ON 0 FROM [Sales]",
                             "//#User(role=\"france\") SELECT [Measures].Members ON 0 FROM [Sales]",
                             "//#User(role=\"france\") SELECT [Country].[Country].[Country].Members ON 0 FROM [Sales]",
                             "//#User(role=\"france\") SELECT [Measures].[Qty] ON 0 FROM [Sales]",
                             "//#User(role=\"france\") SELECT [Measures].[Budget] ON 0 FROM [Budget]",
                             "//#User(role=\"spain\") SELECT [Measures].[Amount] ON 0 FROM [Sales]");
    // the administrator sees all; the role neither the measure Qty nor the cube Budget, and of the
    // countries France only, in its totals too
    assertEquals(List.of("Amount=37.0 Qty=6.0",
                         "France=10.0 Germany=20.0 Spain=7.0",
                         "Amount=10.0",
                         "France=10.0",
                         "OLAP_UNKNOWN_MEASURE [[Measures].[Qty]]",
                         "OLAP_CUBE_UNKNOWN [Budget, Shop, 'Sales']",
                         "OLAP_IMPERSONATION_ROLE_UNKNOWN [spain]"), lines);
  }

  @Test
  void aRoleWhoseMembersApplyToCellsGetsTheirTotal() throws Exception {
    // The same France restriction is given in the older schemas XML form. applyToCells makes the
    // role's total of Amount 10 rather than the 37 of all countries.
    String role = """
        <role name="france" fullControl="false">%s
          <schemas defaultSchemaAccess="READ">
            <authorizedSchemaNames type="SELECTION"><name>Shop</name></authorizedSchemaNames>
            <schema name="Shop" access="READ">
              <authorizedDimensionNames type="ALL"/>
              <dimension name="Country"><authorizedHierarchyNames type="ALL"/>
                <hierarchy name="Country"><authorizedMemberNamesType>SELECTION</authorizedMemberNamesType>
                  <authorizedMemberNames>{[Country].[Country].[France]}</authorizedMemberNames><applyToCells>true</applyToCells></hierarchy>
              </dimension>
              <authorizedCubeNames type="ALL"/>
            </schema>
          </schemas>
        </role>""".formatted(APPLICATIONS);
    // A single statement as france gives the restricted total.
    assertEquals(List.of("Amount=10.0"),
                 run(IcCubeTestServer.licence("accessRights", true), role, "//#User(role=\"france\") SELECT [Measures].[Amount] ON 0 FROM [Sales]"));
  }

  /**
   * Without the accessRights attribute the roles file is ignored, so even a role defined in it is
   * unknown when impersonated.
   */
  @Test
  void rolesApplyOnlyWithTheAccessRightsFeature() throws Exception {
    // without it every user has full control and the roles file is not read
    assertEquals(List.of("OLAP_IMPERSONATION_ROLE_UNKNOWN [france]"),
                 run(IcCubeTestServer.licence(), FRANCE, "//#User(role=\"france\") SELECT [Country].[Country].[Country].Members ON 0 FROM [Sales]"));
  }

  @Test
  void invalidRolesAreReportedAndRefusedTheOthersApplied() throws Exception {
    // broken has no content at all and is rejected when the roles are read. nowhere names a
    // dimension Shop does not have, and is refused only when it is used on that schema. FRANCE is
    // valid.
    String roles = "<role name=\"broken\" fullControl=\"false\"/>"
                   + "<role name=\"nowhere\" fullControl=\"false\">" + APPLICATIONS + "<schemasNG><definition>: schema Shop\n- dimension [Nowhere]</definition></schemasNG></role>"
                   + FRANCE;
    // The startup report for broken is printed before any statement's result, which is why it is
    // the first expected line.
    List<String> lines = run(IcCubeTestServer.licence("accessRights", true), roles,
                             "//#User(role=\"france\") SELECT [Country].[Country].[Country].Members ON 0 FROM [Sales]",
                             "//#User(role=\"broken\") SELECT [Measures].[Amount] ON 0 FROM [Sales]",
                             "//#User(role=\"nowhere\") SELECT [Measures].[Amount] ON 0 FROM [Sales]");
    // a role that is not valid is left out at startup; one not valid for the schema is refused
    assertEquals(List.of("[ROLES_FIELD_IS_NULL] ROLES_FIELD_IS_NULL [applicationsPermissions] location: broken (applicationsPermissions)",
                         "France=10.0",
                         "OLAP_IMPERSONATION_ROLE_UNKNOWN [broken]",
                         "COMMON_GENERAL_ERROR [Access to the schema [Shop] is not authorized due to invalid permissions]"), lines);
  }
}
