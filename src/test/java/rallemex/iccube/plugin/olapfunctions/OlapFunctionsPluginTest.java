/*
 * Starts a test server with the example install folder, a copy of the default configuration with
 * the Java MDX native configuration turned on, and a schema written inline over a two-row CSV. It
 * runs five calculated-member statements, one per function, and compares the cell values of each
 * answer in order.
 */
package rallemex.iccube.plugin.olapfunctions;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The OLAP plug-in of the example's install folder (plugins/olap): its functions, its Java function
 * modules and the module J of the native Java functions, on a schema whose script creates one.
 */
class OlapFunctionsPluginTest {

  /**
   * The schema's script creates Twice, the native function that the second statement calls on the
   * Amount measure.
   */
  private static final String SCHEMA = """
      <?xml version="1.0" encoding="UTF-8"?>
      <schemaFactory revisionNumber="0">
        <schemaDefinition name="Native" group="Test">
          <fileCSV name="csv" directory="${EXAMPLE}">
            <csvDataTable id="sales" tableName="sales.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="country" type="STRING"/>
              <column name="amount" type="DOUBLE"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>
          <dimension id="country" name="Country" dataTableId="sales">
            <multiLevelHierarchy uuid="country-h" name="Country" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="country-l" name="Country"><nameCol name="country"/><orderType>NONE</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <cube id="native-cube" name="Native">
            <defaultFacts uuid="native-facts" measureGroupName="Sales" dataTableId="sales">
              <links dimensionId="country"><viewLinks type="LAST_LEVEL"><fromColumns name="country"/><toColumns name="country"/></viewLinks></links>
              <measure uuid="amount" name="Amount" aggregationType="SUM"><dataColumn name="amount"/></measure>
            </defaultFacts>
          </cube>
          <script>
            <content>CREATE NATIVE FUNCTION Twice( double x ) AS
      /* J : double
        return 2 * x;
      */
      </content>
          </script>
        </schemaDefinition>
      </schemaFactory>
      """;

  @Test
  void aFunctionOfThePluginAndANativeJFunctionAnswer(@TempDir Path cubes, @TempDir Path work) throws Exception {
    // The amounts 10 and 11 sum to 21 across both countries, so Twice yields the 42.0 expected
    // below.
    Files.writeString(cubes.resolve("sales.csv"), "country,amount\nFrance,10\nSpain,11\n");
    Files.writeString(cubes.resolve("Native.icc-schema"), SCHEMA);
    // The configuration is a copy of the shared file with the native configuration element
    // inserted just before the closing root tag, so the shared file itself stays unchanged.
    Path configuration = Files.writeString(work.resolve("javaMdxNative.xml"), Files.readString(Path.of(IcCubeTestServer.CONFIGURATION))
        .replace("</olapEngineComponentConfiguration>", "<javaMdxNativeConfiguration active=\"true\"/></olapEngineComponentConfiguration>"));

    // Lines that start with { are read as JSON answers and reduced to their values; any other line
    // is kept as it is, so an error appears in the failing comparison.
    List<String> values = IcCubeTestServer.run(IcCubeTestServer.licence(), configuration, Path.of(IcCubeTestServer.INSTALL), cubes, work, "Native",
                                               "WITH MEMBER [Measures].[x] AS Left(\"abcdef\", 2) SELECT [Measures].[x] ON 0 FROM [Native]",
                                               "WITH MEMBER [Measures].[x] AS Twice([Measures].[Amount]) SELECT [Measures].[x] ON 0 FROM [Native]",
                                               "WITH MEMBER [Measures].[x] AS ic3!DateTime(2020, 2) SELECT [Measures].[x] ON 0 FROM [Native]",
                                               "WITH MEMBER [Measures].[x] AS Excel!CDate(\"1/15/2020 12:30:00\") SELECT [Measures].[x] ON 0 FROM [Native]",
                                               "WITH MEMBER [Measures].[x] AS Excel!CDate(\"1/15/2020 3:30:00 PM\") SELECT [Measures].[x] ON 0 FROM [Native]").stream()
        .map(line -> line.startsWith("{") ? JsonParser.parseString(line).getAsJsonObject().getAsJsonArray("columns").get(0).getAsJsonObject().get("values").toString() : line)
        .toList();
    // DateTime with year and month alone gives the first day; CDate reads 12 as noon and the PM marker.
    assertEquals(List.of("[\"ab\"]", "[42.0]", "[\"2020-02-01\"]", "[\"2020-01-15T12:30:00.000\"]", "[\"2020-01-15T15:30:00.000\"]"), values);
  }
}
