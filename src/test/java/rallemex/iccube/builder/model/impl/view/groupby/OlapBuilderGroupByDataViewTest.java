/*
 * Builds a cube whose facts come from a group-by view that sums the amounts of the sales CSV per
 * city, while the City members are read from the raw table. The test writes the CSV and schema,
 * runs one MDX statement through IcCubeTestServer.run and compares the flattened result of
 * IcCubeTestServer.rows.
 */
package rallemex.iccube.builder.model.impl.view.groupby;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Facts read from a group-by view of the sales by city.
 */
class OlapBuilderGroupByDataViewTest {

  /**
   * The facts table is the view by-city, so each city reaches the measure as one pre-summed row,
   * and the measure's SUM then adds nothing more.
   */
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
    // Paris has 1.5 and 2.5, which must sum to 4.0 and not lose their fractions; Lyon keeps its
    // single 0.4.
    Files.writeString(cubes.resolve("sales.csv"), "city,amount\nParis,1.5\nLyon,0.4\nParis,2.5\n");
    Files.writeString(cubes.resolve("Shop.icc-schema"), SCHEMA);

    List<String> tables = IcCubeTestServer.rows(IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop",
        "SELECT [Measures].[Amount] ON 0, [Geography].[Geography].[City].Members ON 1 FROM [Shop]"));

    // Lyon comes before Paris because the level orders its members by name.
    assertEquals(List.of("Lyon: 0.4 | Paris: 4.0"), tables);
  }
}
