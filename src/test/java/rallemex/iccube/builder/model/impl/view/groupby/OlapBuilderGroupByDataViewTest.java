package rallemex.iccube.builder.model.impl.view.groupby;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Facts read from a group-by view of the sales by city.
 */
class OlapBuilderGroupByDataViewTest {

  private static final String SCHEMA = """
      <?xml version="1.0" encoding="UTF-8"?>
      <schemaFactory revisionNumber="0">
        <schemaDefinition name="Shop" group="Test">
          <fileCSV name="csv" directory="${EXAMPLE}">
            <csvDataTable id="sales" tableName="sales.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="city" type="STRING"/>
              <column name="amount" type="DOUBLE"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>
          <groupByDataView id="by-city" name="byCity" tableId="sales">
            <groupByCols name="city"/>
            <sum name="amount"/>
          </groupByDataView>
          <dimension id="geo" name="Geography" dataTableId="sales">
            <multiLevelHierarchy uuid="geo-h" name="Geography" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="city-l" name="City"><nameCol name="city"/><orderType>BY_NAME</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <cube id="shop-cube" name="Shop">
            <defaultFacts uuid="shop-facts" measureGroupName="Sales" dataTableId="by-city">
              <links dimensionId="geo"><viewLinks type="LAST_LEVEL"><fromColumns name="city"/><toColumns name="city"/></viewLinks></links>
              <measure uuid="amount" name="Amount" aggregationType="SUM"><dataColumn name="amount"/></measure>
            </defaultFacts>
          </cube>
        </schemaDefinition>
      </schemaFactory>
      """;

  @TempDir
  Path cubes;

  @TempDir
  Path work;

  /**
   * With no aggregation function named, a column is summed with its fractions.
   */
  @Test
  void defaultAggregationSumsFractions() throws Exception {
    Files.writeString(cubes.resolve("sales.csv"), "city,amount\nParis,1.5\nLyon,0.4\nParis,2.5\n");
    Files.writeString(cubes.resolve("Shop.icc-schema"), SCHEMA);

    List<String> tables = new ArrayList<>();
    for (String line : IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop",
        "SELECT [Measures].[Amount] ON 0, [Geography].[Geography].[City].Members ON 1 FROM [Shop]")) {
      tables.add(line.startsWith("{") ? table(JsonParser.parseString(line).getAsJsonObject()) : line);
    }

    assertEquals(List.of("Lyon: 0.4 | Paris: 4.0"), tables);
  }

  /**
   * The rows of a result with one measure on columns, as "member: value" separated by " | ".
   */
  private static String table(JsonObject json) {
    JsonElement names = json.getAsJsonArray("infos").get(1).getAsJsonArray().get(0).getAsJsonObject().get("names");
    JsonElement values = json.getAsJsonArray("columns").get(1).getAsJsonObject().get("values");
    List<String> rows = new ArrayList<>();
    for (int row = 0; row < json.get("rowCount").getAsInt(); row++) {
      rows.add(names.getAsJsonArray().get(row).getAsString() + ": " + values.getAsJsonArray().get(row).getAsString());
    }
    return String.join(" | ", rows);
  }
}
