/*
 * Builds a cube whose facts come from a view that turns each year value of the sales CSV into a
 * column of its own, named 2020 or 2021, carrying the amount, one measure per year. The test
 * writes the CSV and schema, runs one statement per year through IcCubeTestServer.run and compares
 * the rows flattened by IcCubeTestServer.rows.
 */
package rallemex.iccube.builder.model.impl.view.rowscols;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Facts read from a view turning the years of the sales by city into columns.
 */
class OlapBuilderRowToColsDataViewTest {

  /**
   * The columnNames list fixes the output columns the measures read; isSorted declares the input
   * grouped by city, so the view can emit a city's row once the next city begins.
   */
  private static final String SCHEMA = """
      <?xml version="1.0" encoding="UTF-8"?>
      <schemaFactory revisionNumber="0">
        <schemaDefinition name="Shop" group="Test">
          <fileCSV name="csv" directory="${EXAMPLE}">
            <csvDataTable id="sales" tableName="sales.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="city" type="STRING"/>
              <column name="year" type="STRING"/>
              <column name="amount" type="DOUBLE"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>
          <row2ColsDataView id="by-year" name="byYear" tableId="sales">
            <rowToColsColumn name="year"/>
            <measureColumns name="amount"/>
            <columnNames>2020</columnNames>
            <columnNames>2021</columnNames>
            <isSorted>true</isSorted>
          </row2ColsDataView>
          <dimension id="geo" name="Geography" dataTableId="sales">
            <multiLevelHierarchy uuid="geo-h" name="Geography" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="city-l" name="City"><nameCol name="city"/><orderType>BY_NAME</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <cube id="shop-cube" name="Shop">
            <defaultFacts uuid="shop-facts" measureGroupName="Sales" dataTableId="by-year">
              <links dimensionId="geo"><viewLinks type="LAST_LEVEL"><fromColumns name="city"/><toColumns name="city"/></viewLinks></links>
              <measure uuid="y2020" name="Y2020" aggregationType="SUM"><dataColumn name="2020"/></measure>
              <measure uuid="y2021" name="Y2021" aggregationType="SUM"><dataColumn name="2021"/></measure>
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
   * A sorted view emits each city once its rows are read, and a year first met in a later city
   * still lands in its own column.
   */
  @Test
  void aSortedViewPutsEachYearInItsColumn() throws Exception {
    // The rows are grouped by city; 2020 first appears in Paris, after Lyon's row has been
    // emitted, and must still fill the 2020 column and not shift into 2021.
    Files.writeString(cubes.resolve("sales.csv"), "city,year,amount\nLyon,2021,5\nParis,2021,7\nParis,2020,3\n");
    Files.writeString(cubes.resolve("Shop.icc-schema"), SCHEMA);

    // NON EMPTY drops Lyon from the Y2020 result, since Lyon has no 2020 amount.
    List<String> tables = IcCubeTestServer.rows(IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop",
        "SELECT [Measures].[Y2020] ON 0, NON EMPTY [Geography].[Geography].[City].Members ON 1 FROM [Shop]",
        "SELECT [Measures].[Y2021] ON 0, NON EMPTY [Geography].[Geography].[City].Members ON 1 FROM [Shop]"));

    // Y2020 has only Paris at 3.0, while Y2021 has Lyon at 5.0 and Paris at 7.0.
    assertEquals(List.of("Paris: 3.0", "Lyon: 5.0 | Paris: 7.0"), tables);
  }
}
