/*
 * Runs MDX statements through the test server against a six-row sales CSV and an XML schema, and
 * compares each answer, flattened to one line of text, with an expected list. query and queryOn
 * rewrite the data and schema files on every call, so a test can load a modified schema made by
 * string replacement on SCHEMA. table and value turn each JSON result into "columns | members:
 * values" text. Some tests attach a log4j appender to the MDX evaluation logger at DEBUG to check
 * what the engine logs, restoring the level and removing the appender in finally blocks.
 */
package rallemex.iccube.olap.eval;

import rallemex.iccube.IcCubeTestServer;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The MDX engine answering queries through the program, on a small cube of its own: Time (Year >
 * Month), Geography (Country > City) and the measures Amount and Qty.
 */
class OlapMdxEvalTest {

  /**
   * Worked totals from these rows: Amount is 215 overall and 155 for 2024; by country France 70,
   * Germany 90, Spain 55; by city Paris 10+40=50, Lyon 20, Berlin 30, Munich 60, Madrid 55. Qty by
   * country is France 2+1+4=7, Germany 6, Spain 5. Munich and Madrid have facts only in 2024 and
   * Spain none in 2023, which the NON EMPTY and slicer cases rely on.
   */
  private static final String CSV = """
      year,month,country,city,amount,qty
      2023,2023-01,France,Paris,10,2
      2023,2023-02,France,Lyon,20,1
      2023,2023-02,Germany,Berlin,30,2
      2024,2024-01,France,Paris,40,4
      2024,2024-01,Spain,Madrid,55,5
      2024,2024-02,Germany,Munich,60,4
      """;

  /**
   * Both dimensions link the facts at their last level through the month and city columns, so each
   * fact lands on one month and one city. BY_NAME ordering fixes member order: France, Germany,
   * Spain, and within them Lyon, Paris, Berlin, Munich, Madrid. Other tests splice tables,
   * dimensions and hierarchies into this text by replacing "</fileCSV>", "<cube " or a level
   * element, so those fragments must stay exactly as written.
   */
  private static final String SCHEMA = """
      <?xml version="1.0" encoding="UTF-8"?>
      <schemaFactory revisionNumber="0">
        <schemaDefinition name="Shop" group="Test">
          <fileCSV name="csv" directory="${EXAMPLE}">
            <csvDataTable id="sales" tableName="sales.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="year" type="STRING"/>
              <column name="month" type="STRING"/>
              <column name="country" type="STRING"/>
              <column name="city" type="STRING"/>
              <column name="amount" type="DOUBLE"/>
              <column name="qty" type="DOUBLE"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>
          <dimension id="time" name="Time" dataTableId="sales">
            <multiLevelHierarchy uuid="time-h" name="Calendar" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="year-l" name="Year"><nameCol name="year"/><orderType>BY_NAME</orderType></level>
              <level uuid="month-l" name="Month"><nameCol name="month"/><orderType>BY_NAME</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <dimension id="geo" name="Geography" dataTableId="sales">
            <multiLevelHierarchy uuid="geo-h" name="Geography" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="country-l" name="Country"><nameCol name="country"/><orderType>BY_NAME</orderType></level>
              <level uuid="city-l" name="City"><nameCol name="city"/><orderType>BY_NAME</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <cube id="shop-cube" name="Shop">
            <defaultFacts uuid="shop-facts" measureGroupName="Sales" dataTableId="sales">
              <links dimensionId="time"><viewLinks type="LAST_LEVEL"><fromColumns name="month"/><toColumns name="month"/></viewLinks></links>
              <links dimensionId="geo"><viewLinks type="LAST_LEVEL"><fromColumns name="city"/><toColumns name="city"/></viewLinks></links>
              <measure uuid="amount" name="Amount" aggregationType="SUM"><dataColumn name="amount"/></measure>
              <measure uuid="qty" name="Qty" aggregationType="SUM"><dataColumn name="qty"/></measure>
            </defaultFacts>
          </cube>
        </schemaDefinition>
      </schemaFactory>
      """;

  /**
   * The member order of this set follows the hierarchy, Lyon, Paris, Berlin, Munich, Madrid; Head,
   * Tail, ranges and vectors below depend on it.
   */
  private static final String CITIES = "[Geography].[Geography].[City].Members";
  private static final String COUNTRIES = "[Geography].[Geography].[Country].Members";

  /**
   * Each test gets fresh directories: cubes receives the CSV and schema files, and work is handed
   * to the test server alongside it.
   */
  @TempDir
  Path cubes;

  @TempDir
  Path work;

  @Test
  void navigatesSortsAndFiltersAxes() throws Exception {
    // Traced cases: TopCount picks France because its Qty 7 beats Germany's 6 and Spain's 5. The
    // Filter keeps only Munich (60 > 40 and 4 < 5), since Madrid's Qty 5 is not below 5 and Paris
    // has Qty 6. The range Paris : Munich walks the city level in hierarchy order and so passes
    // Berlin.
    List<String> tables = query(
        "SELECT [Measures].[Amount] ON 0, [Geography].[Geography].[France].Children ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, {[Geography].[Geography].[Paris].Parent, [Geography].[Geography].[Paris].Parent.Parent} ON 1 FROM [Shop]",
        "SELECT {[Measures].[Amount], [Measures].[Qty]} ON 0, NON EMPTY [Time].[Calendar].[Year].Members * " + COUNTRIES + " ON 1 FROM [Shop]",
        "SELECT NON EMPTY [Time].[Calendar].[2023].Children ON 0, NON EMPTY " + CITIES + " ON 1 FROM [Shop] WHERE [Measures].[Qty]",
        "SELECT [Measures].[Amount] ON 0, Order(" + CITIES + ", [Measures].[Amount], BDESC) ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, Order(" + CITIES + ", [Measures].[Amount], ASC) ON 1 FROM [Shop]",
        "WITH SET [Top] AS TopCount(" + COUNTRIES + ", 1, [Measures].[Qty]) SELECT [Measures].[Amount] ON 0, [Top] ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, Filter(" + CITIES + ", [Measures].[Amount] > 40 AND [Measures].[Qty] < 5) ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, {[Geography].[Geography].[Paris] : [Geography].[Geography].[Munich]} ON 1 FROM [Shop]");

    // BDESC sorts all cities by Amount ignoring their countries. The NON EMPTY crossjoin drops
    // 2023/Spain, which has no facts, and the 2023 month columns leave out Munich and Madrid for
    // the same reason.
    assertEquals(List.of(
        "Amount | Lyon: 20.0 | Paris: 50.0",
        "Amount | France: 70.0 | All: 215.0",
        "Amount,Qty | 2023/France: 30.0,3.0 | 2023/Germany: 30.0,2.0 | 2024/France: 40.0,4.0 | 2024/Germany: 60.0,4.0 | 2024/Spain: 55.0,5.0",
        "2023-01,2023-02 | Lyon: null,1.0 | Paris: 2.0,null | Berlin: null,2.0",
        "Amount | Munich: 60.0 | Madrid: 55.0 | Paris: 50.0 | Berlin: 30.0 | Lyon: 20.0",
        // ASC keeps the hierarchy: the countries ordered (Spain, France, Germany), then their cities
        "Amount | Madrid: 55.0 | Lyon: 20.0 | Paris: 50.0 | Berlin: 30.0 | Munich: 60.0",
        "Amount | France: 70.0",
        "Amount | Munich: 60.0",
        "Amount | Paris: 50.0 | Berlin: 30.0 | Munich: 60.0"), tables);
  }

  @Test
  void setAndMetadataFunctions() throws Exception {
    // Head without a count takes one member and Tail two, so the second union is Lyon then Munich
    // and Madrid. Distinct drops the repeated (2023, France) tuple. CompactSet replaces Lyon and
    // Paris, all of France's cities, by France while Berlin stays alone. Slicer().Count is 0 when
    // the statement has no WHERE clause.
    List<String> tables = query(
        "SELECT [Measures].[Amount] ON 0, Head(" + CITIES + ", 2) + Tail(" + CITIES + ") ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, Head(" + CITIES + ") + Tail(" + CITIES + ", 2) ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, Distinct({([Time].[Calendar].[2023], [Geography].[Geography].[France]), ([Time].[Calendar].[2024], [Geography].[Geography].[France]),"
        + " ([Time].[Calendar].[2023], [Geography].[Geography].[France])}) ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, Ascendants([Geography].[Geography].[Paris]) ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, CompactSet({[Geography].[Geography].[Lyon], [Geography].[Geography].[Paris], [Geography].[Geography].[Berlin]}) ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, DrilldownStop(" + COUNTRIES + ") ON 1 FROM [Shop]",
        "WITH MEMBER [Measures].[Depth] AS [Geography].[Geography].CurrentMember.Level.Ordinal MEMBER [Measures].[LevelName] AS [Geography].[Geography].CurrentMember.Level.Name"
        + " SELECT {[Measures].[Depth], [Measures].[LevelName]} ON 0, {[Geography].[Geography].[All], [Geography].[Geography].[France], [Geography].[Geography].[Paris]} ON 1 FROM [Shop]",
        "WITH MEMBER [Measures].[Rows] AS Axis(1).Count MEMBER [Measures].[Cols] AS Axis(0).Count SELECT {[Measures].[Rows], [Measures].[Cols]} ON 0, {[Geography].[Geography].[Spain]} ON 1 FROM [Shop]",
        "WITH MEMBER [Measures].[S] AS SetToStr(Slicer()) MEMBER [Measures].[U] AS UserName() SELECT {[Measures].[S], [Measures].[U], [Measures].[Amount]} ON 0 FROM [Shop] WHERE [Time].[Calendar].[2024]",
        "WITH MEMBER [Measures].[S] AS Slicer().Count SELECT [Measures].[S] ON 0 FROM [Shop]");

    // The 155.0 is the 2024 Amount 40+55+60 under the slicer. Axis(1) holds the single Spain row
    // and Axis(0) the two measures, giving 1 and 2. The DrilldownStop row ends with the flag that
    // table reads from the query section of the result.
    assertEquals(List.of(
        "Amount | Lyon: 20.0 | Paris: 50.0 | Madrid: 55.0",
        "Amount | Lyon: 20.0 | Munich: 60.0 | Madrid: 55.0",
        "Amount | 2023/France: 30.0 | 2024/France: 40.0",
        "Amount | Paris: 50.0 | France: 70.0 | All: 215.0",
        "Amount | France: 70.0 | Berlin: 30.0",
        "Amount | France: 70.0 | Germany: 90.0 | Spain: 55.0 | drilldownStop",
        "Depth,LevelName | All: 0,All-L | France: 1,Country | Paris: 2,City",
        "Rows,Cols | Spain: 1,2",
        "S,U,Amount | {[Time].[Calendar].[Year].&[2024]},icCube,155.0",
        "S | 0"), tables);
  }

  @Test
  void calculatedMembersAndOperators() throws Exception {
    // Ops for Germany is -(90 - 6) * 2 + 2^3 = -168 + 8 = -160, and for Spain -(55 - 5) * 2 + 8 =
    // -92. SumAvg sums Avg over the children: Berlin 30/2 + Munich 60/4 = 15 + 15 = 30 for
    // Germany. twice doubles Spain's Qty 5 to 10, and West aggregates France 70 and Spain 55 into
    // 125.
    List<String> tables = query(
        "WITH MEMBER [Measures].[Avg] AS [Measures].[Amount] / [Measures].[Qty] MEMBER [Measures].[SumAvg] AS Sum([Geography].[Geography].CurrentMember.Children, [Measures].[Avg])"
        + " MEMBER [Measures].[Ops] AS -([Measures].[Amount] - [Measures].[Qty]) * 2 + +2 ^ 3"
        + " SELECT {[Measures].[Avg], [Measures].[SumAvg], [Measures].[Ops]} ON 0, {[Geography].[Geography].[Germany], [Geography].[Geography].[Spain]} ON 1 FROM [Shop]",
        "WITH FUNCTION twice(x) AS x * 2 MEMBER [Measures].[F] AS twice([Measures].[Qty]) SELECT [Measures].[F] ON 0, {[Geography].[Geography].[Spain]} ON 1 FROM [Shop]",
        "WITH MEMBER [Geography].[Geography].[West] AS Aggregate({[Geography].[Geography].[France], [Geography].[Geography].[Spain]})"
        + " SELECT [Measures].[Amount] ON 0, {[Geography].[Geography].[West], [Geography].[Geography].[Germany]} ON 1 FROM [Shop]",
        "WITH MEMBER [Measures].[Zero] AS [Measures].[Amount] / 0 MEMBER [Measures].[D] AS Divide([Measures].[Amount], [Measures].[Qty] - [Measures].[Qty])"
        + " MEMBER [Measures].[D3] AS Divide([Measures].[Amount], 0, -1) MEMBER [Measures].[D2] AS Divide([Measures].[Amount], [Measures].[Qty])"
        + " SELECT {[Measures].[Zero], [Measures].[D], [Measures].[D3], [Measures].[D2]} ON 0, {[Geography].[Geography].[Spain]} ON 1 FROM [Shop]",
        // Spain has no facts in 2023: an empty cell compares as 0, but not for the strict operators
        "WITH MEMBER [Measures].[E] AS [Measures].[Amount] = 0 MEMBER [Measures].[EE] AS [Measures].[Amount] == 0 MEMBER [Measures].[NE] AS [Measures].[Amount] <> 0"
        + " MEMBER [Measures].[NEE] AS [Measures].[Amount] != 0 MEMBER [Measures].[G] AS [Measures].[Amount] > -1 MEMBER [Measures].[GG] AS [Measures].[Amount] >> -1"
        + " MEMBER [Measures].[GE] AS [Measures].[Amount] >= 30 MEMBER [Measures].[GGE] AS [Measures].[Amount] >>= 30 MEMBER [Measures].[L] AS [Measures].[Amount] < 1"
        + " MEMBER [Measures].[LL] AS [Measures].[Amount] << 1 MEMBER [Measures].[LE] AS [Measures].[Amount] <= 0 MEMBER [Measures].[LLE] AS [Measures].[Amount] <<= 30"
        + " SELECT {[Measures].[E], [Measures].[EE], [Measures].[NE], [Measures].[NEE], [Measures].[G], [Measures].[GG], [Measures].[GE], [Measures].[GGE],"
        + " [Measures].[L], [Measures].[LL], [Measures].[LE], [Measures].[LLE]} ON 0, {[Geography].[Geography].[France], [Geography].[Geography].[Spain]} ON 1"
        + " FROM [Shop] WHERE [Time].[Calendar].[2023]",
        "WITH MEMBER [Measures].[O] AS [Measures].[Amount] > 80 OR [Measures].[Qty] > 6 MEMBER [Measures].[X] AS [Measures].[Amount] <> 90 XOR [Measures].[Qty] <= 5"
        + " MEMBER [Measures].[N] AS NOT ([Measures].[Amount] > 60) MEMBER [Measures].[Is] AS [Geography].[Geography].CurrentMember IS [Geography].[Geography].[France]"
        + " MEMBER [Measures].[IsNot] AS [Geography].[Geography].CurrentMember IS NOT [Geography].[Geography].[Spain]"
        + " MEMBER [Measures].[Txt] AS IIF([Measures].[Qty] < 7, [Geography].[Geography].CurrentMember.Name + \"!\", \"-\")"
        + " SELECT {[Measures].[O], [Measures].[X], [Measures].[N], [Measures].[Is], [Measures].[IsNot], [Measures].[Txt]} ON 0, " + COUNTRIES + " ON 1 FROM [Shop]",
        "WITH MEMBER [Measures].[S] AS PatternMatchesStartsWith(\"M\", [Geography].[Geography].CurrentMember.Name)"
        + " MEMBER [Measures].[E] AS PatternMatchesEndsWith(\"N\", [Geography].[Geography].CurrentMember.Name, CASE_INSENSITIVE)"
        + " MEMBER [Measures].[C] AS PatternMatchesContains([Geography].[Geography].CurrentMember.Parent.Name, \"Berlin-Germany\")"
        + " MEMBER [Measures].[Q] AS PatternMatchesEquals(\"paris\", [Geography].[Geography].CurrentMember.Name, CASE_INSENSITIVE)"
        + " SELECT {[Measures].[S], [Measures].[E], [Measures].[C], [Measures].[Q]} ON 0, " + CITIES + " ON 1 FROM [Shop]");

    // Under 2023 France has Amount 30 and Spain an empty cell, which passes = 0, < 1 and <= 0 like
    // a zero but fails ==, >>, >>=, << and <<=. Dividing by 0 with / gives Infinity, while Divide
    // gives an empty cell or its third argument -1. X for France is (70 <> 90) XOR (7 <= 5), true
    // XOR false. C holds for Berlin and Munich because their parent's name Germany occurs in
    // "Berlin-Germany".
    assertEquals(List.of(
        "Avg,SumAvg,Ops | Germany: 15.0,30.0,-160.0 | Spain: 11.0,11.0,-92.0",
        "F | Spain: 10.0",
        "Amount | West: 125.0 | Germany: 90.0",
        "Zero,D,D3,D2 | Spain: Infinity,null,-1,11.0",
        "E,EE,NE,NEE,G,GG,GE,GGE,L,LL,LE,LLE | France: false,false,true,true,true,true,true,true,false,false,false,true"
        + " | Spain: true,false,false,true,true,false,false,false,true,false,true,false",
        "O,X,N,Is,IsNot,Txt | France: true,true,false,true,true,- | Germany: true,false,false,false,true,Germany! | Spain: false,false,true,false,false,Spain!",
        "S,E,C,Q | Lyon: false,true,false,false | Paris: false,false,false,true | Berlin: false,true,true,false | Munich: true,false,true,false"
        + " | Madrid: true,false,false,false"), tables);
  }

  @Test
  void slicerAndSubSelects() throws Exception {
    // A sub-select on a set of members limits the outer axis to them, as Germany and Spain here,
    // whereas the SubCube functions only filter facts. SubCubeComplement(France, 2024) leaves
    // Germany and Spain within 2023, where only Germany has facts, 30. With the sub-select on 2024
    // and the slicer 2024-01, Germany is empty because its 2024 fact is in February.
    List<String> tables = query(
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1 FROM [Shop] WHERE [Time].[Calendar].[2024]",
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1 FROM (SELECT {[Geography].[Geography].[Germany], [Geography].[Geography].[Spain]} ON 0 FROM [Shop])",
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1 FROM (SELECT {[Time].[Calendar].[2024]} ON 0 FROM [Shop]) WHERE [Time].[Calendar].[2024].[2024-01]",
        // the sub-cube functions filter the facts: the countries stay on the axis
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1 FROM (SELECT SubCubeComplement([Geography].[Geography].[France], [Time].[Calendar].[2024]) ON 0 FROM [Shop])",
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1 FROM (SELECT SubCubeComplement({[Geography].[Geography].[France], [Geography].[Geography].[Spain]}) ON 0 FROM [Shop])",
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1 FROM (SELECT SubCubeMinus(" + COUNTRIES + ", [Geography].[Geography].[France]) ON 0 FROM [Shop])",
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1"
        + " FROM (SELECT SubCubeIntersect({[Geography].[Geography].[France], [Geography].[Geography].[Germany]}, [Time].[Calendar].[2024]) ON 0 FROM [Shop])",
        // a sub-select over another sub-select keeps its own slicer
        "SELECT [Measures].[Amount] ON 0, " + CITIES + " ON 1"
        + " FROM (SELECT " + CITIES + " ON 0 FROM (SELECT [Time].[Calendar].[Year].Members ON 0 FROM [Shop]) WHERE [Geography].[Geography].[France])");

    // SubCubeMinus removes France from all countries (Germany 90, Spain 55); SubCubeIntersect
    // keeps France and Germany within 2024 (40 and 60); the nested case keeps only France's
    // cities, Lyon 20 and Paris 50.
    assertEquals(List.of(
        "Amount | France: 40.0 | Germany: 60.0 | Spain: 55.0",
        "Amount | Germany: 90.0 | Spain: 55.0",
        "Amount | France: 40.0 | Germany: null | Spain: 55.0",
        "Amount | France: null | Germany: 30.0 | Spain: null",
        "Amount | France: null | Germany: 90.0 | Spain: null",
        "Amount | France: null | Germany: 90.0 | Spain: 55.0",
        "Amount | France: 40.0 | Germany: 60.0 | Spain: null",
        "Amount | Lyon: 20.0 | Paris: 50.0"), tables);
  }

  @Test
  void reportsErrors() throws Exception {
    // A failing statement comes back as a whole error line, but a failing calculated member only
    // as a code in its own cell, read by value from the errors array.
    List<String> tables = query(
        "SELECT [Measures].[Amount] ON 0, [Geography].[Geography].[France].[Rome] ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, Head() ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, Ascendants(" + COUNTRIES + ") ON 1 FROM [Shop]",
        "WITH MEMBER [Measures].[X] AS Divide(1) MEMBER [Measures].[A] AS Axis(2).Count SELECT {[Measures].[X], [Measures].[A]} ON 0 FROM [Shop]");

    // The unknown member fails the statement with its unique name in brackets, while Divide with
    // one argument and Axis(2) in a statement with a single axis fail only their own cells.
    assertEquals(List.of(
        "OLAP_UNKNOWN_ENTITY [[Geography].[Geography].[France].[Rome]]",
        "Head() : OLAP_FUNCTION_UNEXPECTED_ARGUMENT_COUNT [0, 2,1]",
        "Ascendants() : OLAP_FUNCTION_ARGUMENT_TYPE_MISMATCH [0, member, set, ]",
        "X,A | OLAP_FUNCTION_UNEXPECTED_ARGUMENT_COUNT,OLAP_MDX_AXIS_FUNCTION_MISSING_AXIS"), tables);
  }

  /**
   * Runs the statements on the cube and returns each result as one line: the cell columns, then
   * for each row its members and values (an error cell shows its code), or the error printed.
   */
  private List<String> query(String... mdx) throws Exception {
    return queryOn(SCHEMA, mdx);
  }

  /**
   * As query, on the given schema.
   */
  private List<String> queryOn(String schema, String... mdx) throws Exception {
    // Both files are rewritten on every call, so a test can pass a different schema each time; the
    // CSV file name must match the tableName in the schema.
    Files.writeString(cubes.resolve("sales.csv"), CSV);
    Files.writeString(cubes.resolve("Shop.icc-schema"), schema);
    List<String> tables = new ArrayList<>();
    // The server answers each statement with one line in the given order: a result as a JSON
    // object, anything else, such as an error or a load failure, as plain text that is kept
    // verbatim.
    for (String line : IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop", mdx)) {
      tables.add(line.startsWith("{") ? table(JsonParser.parseString(line).getAsJsonObject()) : line);
    }
    return tables;
  }

  /**
   * Flattens one JSON result. Only columns of class MDX_CELLS hold cell values and give the
   * header. For each row the member names come from every hierarchy of every axis after index 0,
   * each looked up through its memberInfoIndices into its names array and joined with "/", as in
   * "2023/France". A result with no row axis gives one section of bare values, as in "S | 0".
   */
  private static String table(JsonObject json) {
    List<String> header = new ArrayList<>();
    List<JsonObject> cells = new ArrayList<>();
    for (JsonElement column : json.getAsJsonArray("columns")) {
      if (column.getAsJsonObject().get("classID").getAsString().equals("MDX_CELLS")) {
        header.add(column.getAsJsonObject().get("name").getAsString());
        cells.add(column.getAsJsonObject());
      }
    }
    JsonArray infos = json.getAsJsonArray("infos");
    StringBuilder text = new StringBuilder(String.join(",", header));
    for (int row = 0; row < json.get("rowCount").getAsInt(); row++) {
      List<String> names = new ArrayList<>();
      for (int axis = 1; axis < infos.size(); axis++) {
        for (JsonElement hierarchy : infos.get(axis).getAsJsonArray()) {
          JsonObject info = hierarchy.getAsJsonObject();
          names.add(info.getAsJsonArray("names").get(info.getAsJsonArray("memberInfoIndices").get(row).getAsInt()).getAsString());
        }
      }
      List<String> values = new ArrayList<>();
      for (JsonObject cell : cells) {
        values.add(value(cell, row));
      }
      text.append(" | ").append(names.isEmpty() ? "" : String.join("/", names) + ": ").append(String.join(",", values));
    }
    // The flag is read on every call, so each result passed here needs drilldownStop in its query
    // object.
    if (json.getAsJsonObject("query").get("drilldownStop").getAsBoolean()) {
      text.append(" | drilldownStop");
    }
    return text.toString();
  }

  /**
   * Picks what a cell shows: its raw value when present, otherwise the row's error code if the
   * column has an errors array, otherwise its formatted value, and the word null when all are
   * missing. So the empty Germany cell under 2024-01 prints as null while Divide(1) prints its
   * error code.
   */
  private static String value(JsonObject cell, int row) {
    JsonElement value = cell.getAsJsonArray("values").get(row);
    if (!value.isJsonNull()) {
      return value.getAsString();
    }
    JsonArray errors = cell.getAsJsonArray("errors");
    if (errors != null && !errors.get(row).isJsonNull()) {
      return errors.get(row).getAsJsonObject().get("errorCode").getAsString();
    }
    JsonArray formatted = cell.getAsJsonArray("formattedValues");
    return formatted != null && !formatted.get(row).isJsonNull() ? formatted.get(row).getAsString() : "null";
  }

  @Test
  void crossjoinsTwoHierarchiesOfADimension() throws Exception {
    // Geography gets a second hierarchy of the cities: a crossjoin of both keeps the pairs that exist together
    String city = "<level uuid=\"city-l\" name=\"City\"><nameCol name=\"city\"/><orderType>BY_NAME</orderType></level>";
    // The replacement closes the Geography hierarchy right after its City level and opens a second
    // one, Cities, whose single level reuses the city column; the original closing tag then closes
    // the new hierarchy.
    List<String> tables = queryOn(SCHEMA.replace(city, city + "</multiLevelHierarchy>"
        + "<multiLevelHierarchy uuid=\"cities-h\" name=\"Cities\" isDefault=\"false\" hasAllLevel=\"true\" allLevelName=\"All-L\" allMemberName=\"All\">"
        + "<level uuid=\"cities-l\" name=\"City\"><nameCol name=\"city\"/><orderType>BY_NAME</orderType></level>"),
        "SELECT [Measures].[Amount] ON 0, {[Geography].[Geography].[All], " + CITIES + "} * [Geography].[Cities].[City].Members ON 1 FROM [Shop]");

    // All pairs with every city of Cities, ordered there by name; each other city pairs only with
    // itself, since no fact holds two different cities.
    assertEquals(List.of("Amount | All/Berlin: 30.0 | All/Lyon: 20.0 | All/Madrid: 55.0 | All/Munich: 60.0 | All/Paris: 50.0"
        + " | Lyon/Lyon: 20.0 | Paris/Paris: 50.0 | Berlin/Berlin: 30.0 | Munich/Munich: 60.0 | Madrid/Madrid: 55.0"), tables);
  }

  /**
   * In a dimension indexed by range each member's children must lie within its key interval; on a
   * descending level the member with the largest key is checked too.
   */
  @Test
  void rangeIndexingChecksTheLargestMemberOfADescendingLevel() throws Exception {
    // Adds a bands table and a range-indexed Band dimension with two descending levels keyed by
    // grp and band, linked to the facts through the band and amount columns.
    String schema = SCHEMA
        .replace("</fileCSV>", """
            <csvDataTable id="bands" tableName="bands.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="grp" type="DOUBLE"/>
              <column name="band" type="DOUBLE"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>""")
        .replace("<cube ", """
          <dimension id="band" name="Band" dataTableId="bands" isIndexingByRange="true">
            <multiLevelHierarchy uuid="band-h" name="Band" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="grp-l" name="Group"><columnRef name="grp"/><nameCol name="grp"/><orderType>BY_KEY</orderType><orderKind>DESC</orderKind></level>
              <level uuid="band-l" name="Band"><columnRef name="band"/><nameCol name="band"/><orderType>BY_KEY</orderType><orderKind>DESC</orderKind></level>
            </multiLevelHierarchy>
          </dimension>
          <cube\s""")
        .replace("<links dimensionId=\"geo\">", "<links dimensionId=\"band\"><viewLinks type=\"LAST_LEVEL\"><fromColumns name=\"band\"/><toColumns name=\"amount\"/></viewLinks></links>"
            + "<links dimensionId=\"geo\">");
    Files.writeString(cubes.resolve("sales.csv"), CSV);
    // the band 40 lies under the group 50, below the group's own key
    Files.writeString(cubes.resolve("bands.csv"), "grp,band\n0,0\n0,10\n50,50\n50,60\n50,40\n");
    Files.writeString(cubes.resolve("Shop.icc-schema"), schema);

    // The band outside its group's interval makes the whole schema fail to load, so even an empty
    // SELECT gets only the load-error line.
    assertEquals(List.of("schema [Shop] not loaded [LOAD_ERROR]"),
        IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop", "SELECT FROM [Shop]"));
  }

  @Test
  void powerAndVectorResults() throws Exception {
    // A negative exponent gives a fraction; a reversed unique vector is no longer ascending; a
    // single value gives one histogram bucket; the five cities are transformed as eight values,
    // the last one the sum.
    List<String> tables = query(
        "WITH MEMBER [Measures].[P] AS 2 ^ -1"
        + " MEMBER [Measures].[V] AS Vector(" + CITIES + ", [Measures].[Qty])->unique()->reverse()->indexOf(5.0)"
        + " MEMBER [Measures].[H] AS Vector({[Geography].[Geography].[Paris]}, [Measures].[Qty])->histVector(1.0)->length()"
        + " MEMBER [Measures].[F] AS Vector(" + CITIES + ", [Measures].[Qty])->fft()->length()"
        + " MEMBER [Measures].[S] AS Vector(" + CITIES + ", [Measures].[Qty])->fft()->last()"
        + " SELECT {[Measures].[P], [Measures].[V], [Measures].[H], [Measures].[F], [Measures].[S]} ON 0 FROM [Shop]");

    // 2 ^ -1 is 0.5. The city Qty values are 1, 6, 2, 4, 5; index 1 for 5.0 matches unique
    // returning 1, 2, 4, 5, 6, reversed to 6, 5, 4, 2, 1. The last fft value 18 equals 1 + 6 + 2 +
    // 4 + 5.
    assertEquals(List.of("P,V,H,F,S | 0.5,1,1,8,18.0"), tables);
  }

  @Test
  void vectorOperatorsAndSubSelectsUnderTheStatementSlicer() throws Exception {
    // VectorS("a", "b", "c") minus the union of "a" and "b" leaves "c".
    List<String> tables = query(
        "WITH MEMBER [Measures].[M] AS VectorS(\"a\", \"b\", \"c\") - (VectorS(\"a\") + VectorS(\"b\")) SELECT [Measures].[M] ON 0 FROM [Shop]",
        // a sub-select with no slicer of its own evaluates its sets under the statement's
        "SELECT [Measures].[Amount] ON 0, " + COUNTRIES + " ON 1 FROM (SELECT Head([Time].[Calendar].[Month].Members, 1) ON 0 FROM [Shop])"
        + " WHERE [Time].[Calendar].[2024]");

    // Head picks the first month under the 2024 slicer, 2024-01, so France shows 40 and Spain 55,
    // while Germany, whose only 2024 fact is in February, is empty.
    assertEquals(List.of(
        "M | c",
        "Amount | France: 40.0 | Germany: null | Spain: 55.0"), tables);
  }

  /**
   * A time dimension whose finest level is the quarter hour keeps the time of day in its keys.
   */
  @Test
  void quarterHourLevelOfATimeWizardDimension() throws Exception {
    // Inserts a time wizard dimension with no data table, generated from its from and to
    // attributes, with a day level above a quarter-hour level; the cube has no link to it.
    List<String> tables = queryOn(SCHEMA.replace("<cube ", """
          <timeWizardDimension id="clock" name="Clock" from="2024-01-01T00:00:00" to="2024-01-01T01:00:00">
            <timeHierarchy uuid="clock-h" name="Clock" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="clock-d" type="DAY"/>
              <level uuid="clock-q" type="QUARTER_HOUR"/>
            </timeHierarchy>
          </timeWizardDimension>
          <cube\s"""),
        "WITH MEMBER [Measures].[Key] AS [Clock].[Clock].CurrentMember.Key SELECT [Measures].[Key] ON 0, [Clock].[Clock].[Quarter-Hour].Members ON 1 FROM [Shop]");

    // The hour from 00:00 to 01:00 yields four members, "0 h 00" to "0 h 45", with no member
    // starting at 01:00, and each key keeps its minutes.
    assertEquals(List.of("Key | 0 h 00: 2024-01-01T00:00:00.000 | 0 h 15: 2024-01-01T00:15:00.000 | 0 h 30: 2024-01-01T00:30:00.000"
        + " | 0 h 45: 2024-01-01T00:45:00.000"), tables);
  }

  @Test
  void vectorKRunsUpToTheHighestKey() throws Exception {
    // Every is 5 because the Rank keys run from 0 to 4; Head takes the members keyed 0, 1 and 2,
    // giving 3.
    List<String> tables = queryWithDays(
        "WITH MEMBER [Measures].[Every] AS VectorK([Rank].[Rank].[Rank].Members, 1)->length()"
        + " MEMBER [Measures].[First] AS VectorK(Head([Rank].[Rank].[Rank].Members, 3), 1)->length()"
        + " SELECT {[Measures].[Every], [Measures].[First]} ON 0 FROM [Shop]");

    assertEquals(List.of("Every,First | 5,3"), tables);
  }

  @Test
  void weekendOfAWeekWithoutWeekendDaysIsEmpty() throws Exception {
    // 2024-01-02 has its Saturday on the level, 2024-01-09 has neither Saturday nor Sunday
    List<String> tables = queryWithDays(
        "WITH MEMBER [Measures].[Week1] AS SetToStr(dtDatesWeekend([Day].[Day].[Day].Members.Item(1)))"
        + " MEMBER [Measures].[Week2] AS dtDatesWeekend([Day].[Day].[Day].Members.Item(4)).Count"
        + " SELECT {[Measures].[Week1], [Measures].[Week2]} ON 0 FROM [Shop]");

    // Item is zero-based here: Item(1) is Tuesday 2024-01-02, whose weekend has Saturday
    // 2024-01-06 on the level but not Sunday 2024-01-07, so one member comes back. Item(4) is
    // 2024-01-09, whose weekend, the 13th and 14th, has no day on the level.
    assertEquals(List.of("Week1,Week2 | {[Day].[Day].[Day].&[2024-01-06]},0"), tables);
  }

  /**
   * Runs the statements on the cube given two more dimensions on a table of days of their own: Day,
   * a day level keyed by date, and Rank, keyed by integer from 0 to 4.
   */
  private List<String> queryWithDays(String... mdx) throws Exception {
    // The days table is written first; queryOn then writes the sales CSV and the schema. Its DATE
    // column feeds Day and its INTEGER column feeds Rank.
    Files.writeString(cubes.resolve("days.csv"), "day,rank\n2024-01-01,0\n2024-01-02,1\n2024-01-03,2\n2024-01-06,3\n2024-01-09,4\n");
    // Both dimensions read the days table and the cube links neither, so they serve set and vector
    // functions, not cell values.
    return queryOn(SCHEMA
        .replace("</fileCSV>", """
            <csvDataTable id="days" tableName="days.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="day" type="DATE"/>
              <column name="rank" type="INTEGER"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>""")
        .replace("<cube ", """
          <dimension id="day" name="Day" dataTableId="days">
            <multiLevelHierarchy uuid="day-h" name="Day" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="day-l" name="Day" levelType="DAY"><columnRef name="day"/><nameCol name="day"/><orderType>BY_KEY</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <dimension id="rank" name="Rank" dataTableId="days">
            <multiLevelHierarchy uuid="rank-h" name="Rank" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="rank-l" name="Rank"><columnRef name="rank"/><nameCol name="rank"/><orderType>BY_KEY</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <cube\s"""), mdx);
  }

  /**
   * A statement naming its own sum algorithm keeps it to itself: while it runs, another thread
   * still sums with the engine's.
   */
  @Test
  void aStatementSumAlgorithmLeavesOtherThreadsAlone() throws Exception {
    ExecutorService other = Executors.newSingleThreadExecutor();
    // The executor creates its worker thread on the first submit, so this empty task starts it now
    // from the test thread rather than later from within the engine's logging call.
    other.submit(() -> null).get();
    List<String> seen = new ArrayList<>();
    Logger logger = (Logger) LogManager.getLogger(OlapLoggers.MDX_EVALUATION.getName());
    Level level = logger.getLevel();
    // Built with no filter and no layout; ignoreExceptions is false, so an exception thrown in
    // append reaches the logging call instead of being swallowed.
    AbstractAppender appender = new AbstractAppender("test", null, null, false, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        // On the debug message about mdxSumAlgo, records the sum aggregator the logging thread
        // creates next to the one the other thread creates at that same moment.
        if (event.getMessage().getFormattedMessage().startsWith("[mdx] mdxSumAlgo")) {
          try {
            seen.add(OlapFactColumnSumDoubleAggregator.create().getClass().getSimpleName() + " / "
                + other.submit(() -> OlapFactColumnSumDoubleAggregator.create().getClass().getSimpleName()).get());
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }
      }
    };
    appender.start();
    // The messages are only captured with the level raised to DEBUG; the saved level is put back
    // in finally.
    Configurator.setLevel(logger.getName(), Level.DEBUG);
    logger.addAppender(appender);
    try {
      // The second statement sets icCube.mdxSumAlgo through its //#prop header line; the first
      // runs with the engine's setting.
      query("SELECT [Measures].[Amount] ON 0 FROM [Shop]", "//#prop(icCube.mdxSumAlgo = \"NEUMAIER\") SELECT [Measures].[Amount] ON 0 FROM [Shop]");
    } finally {
      logger.removeAppender(appender);
      Configurator.setLevel(logger.getName(), level);
      other.shutdown();
    }

    // Only the last entry is checked, the one from the second statement: Neumaier on the
    // statement's thread, the plain aggregator on the other.
    assertEquals("OlapFactColumnSumDoubleNeumaierAggregator / OlapFactColumnSumDoubleAggregator", seen.get(seen.size() - 1), seen::toString);
  }

  @Test
  void theHeaderInfoOfAColumnOfTwoHierarchiesNamesEach() throws Exception {
    Files.writeString(cubes.resolve("sales.csv"), CSV);
    Files.writeString(cubes.resolve("Shop.icc-schema"), SCHEMA);
    // The columns crossjoin the two measures with the year 2024, so each column spans the
    // [Measures] and [Time].[Calendar] hierarchies.
    List<String> lines = IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop",
        "SELECT {[Measures].[Amount], [Measures].[Qty]} * {[Time].[Calendar].[2024]} ON 0, " + CITIES + " ON 1 FROM [Shop] TIDYPOSTPROCESSOR MultiLinearRegression()");

    // the regression lists the header info of its regressor, the column (Qty, 2024)
    JsonArray columns = JsonParser.parseString(lines.get(0)).getAsJsonObject().getAsJsonArray("columns");
    JsonObject info = columns.get(columns.size() - 1).getAsJsonObject().getAsJsonArray("values").get(1).getAsJsonObject();
    // hierUN joins the unique names of both hierarchies of that column with ", ".
    assertEquals("[Measures], [Time].[Calendar]", info.get("hierUN").getAsString());
  }

  /**
   * The fast NON EMPTY processing of an axis takes a single calculated measure on the [Measures]
   * axis, not two.
   */
  @Test
  void fastNonEmptyIsDisabledByTwoCalculatedMeasures() throws Exception {
    StringWriter log = new StringWriter();
    Logger logger = (Logger) LogManager.getLogger(OlapLoggers.MDX_EVALUATION.getName());
    Level level = logger.getLevel();
    WriterAppender appender = WriterAppender.newBuilder().setName("test").setTarget(log).setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
    appender.start();
    // Bare messages of the MDX evaluation logger are captured at DEBUG; the saved level and the
    // appender are restored in finally.
    Configurator.setLevel(logger.getName(), Level.DEBUG);
    logger.addAppender(appender);
    List<String> tables;
    try {
      // Spain's only fact is in 2024-01, Amount 55 and Qty 5, doubled by A and B to 110 and 10.
      tables = query("WITH MEMBER [Measures].[A] AS [Measures].[Amount] * 2 MEMBER [Measures].[B] AS [Measures].[Qty] * 2"
          + " SELECT {[Measures].[A], [Measures].[B]} ON 0, NON EMPTY [Time].[Calendar].[Month].Members ON 1 FROM [Shop] WHERE [Geography].[Geography].[Spain]");
    } finally {
      logger.removeAppender(appender);
      Configurator.setLevel(logger.getName(), level);
    }

    assertEquals(List.of("A,B | 2024-01: 110.0,10.0"), tables);
    // Both reasons for giving up the fast path are logged, and the NON EMPTY result above still
    // holds without it.
    assertEquals(List.of("[mdx] fast NON EMPTY disabled for axis (1) : non-empty-behaviors [Measures] axis(0) contains a calc. member",
            "[mdx] fast NON EMPTY disabled for axis (1) : non-empty-behaviors could not be setup"),
        log.toString().lines().filter(line -> line.startsWith("[mdx] fast NON EMPTY")).toList(), log::toString);
  }
}
