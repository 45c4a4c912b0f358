/*
 * Loads a shop schema from three CSV tables in which each sales row reaches its Category through
 * the products table as a one-to-one bridge, and reaches its City directly. The test writes the
 * files, runs two MDX statements through IcCubeTestServer.run and flattens each JSON result with
 * IcCubeTestServer.rows into "member: value" rows, checking that rows without a match land on the
 * Unknown member while their City totals are unaffected.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Facts whose Category is reached through a one-to-one bridge of integer columns, served by a
 * lookup table, next to a City read from the facts row.
 */
class OlapFactsLookupTableTest {

  /**
   * The Category link joins the facts' pid to the products table's pid and takes its cat as the
   * key into the cats dimension table; unknownMemberName names the member for rows the bridge does
   * not resolve.
   */
  private static final String SCHEMA = """
      <?xml version="1.0" encoding="UTF-8"?>
      <schemaFactory revisionNumber="0">
        <schemaDefinition name="Shop" group="Test">
          <fileCSV name="csv" directory="${EXAMPLE}">
            <csvDataTable id="sales" tableName="sales.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="pid" type="INTEGER"/>
              <column name="city" type="STRING"/>
              <column name="amount" type="DOUBLE"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
            <csvDataTable id="products" tableName="products.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="pid" type="INTEGER"/>
              <column name="cat" type="INTEGER"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
            <csvDataTable id="cats" tableName="cats.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="cat" type="INTEGER"/>
              <column name="name" type="STRING"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>
          <dimension id="cat" name="Category" dataTableId="cats" unknownMemberName="Unknown">
            <multiLevelHierarchy uuid="cat-h" name="Category" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="cat-l" name="Category"><columnRef name="cat"/><nameCol name="name"/><orderType>BY_NAME</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <dimension id="geo" name="Geography" dataTableId="sales">
            <multiLevelHierarchy uuid="geo-h" name="Geography" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
              <level uuid="city-l" name="City"><nameCol name="city"/><orderType>BY_NAME</orderType></level>
            </multiLevelHierarchy>
          </dimension>
          <cube id="shop-cube" name="Shop">
            <defaultFacts uuid="shop-facts" measureGroupName="Sales" dataTableId="sales">
              <links dimensionId="cat"><viewLinks type="LAST_LEVEL"><bridges><bridge><bridgeTableId>products</bridgeTableId><factJoin name="pid"/><bridgeJoin name="pid"/><bridgeKey name="cat"/><one2one>true</one2one></bridge></bridges></viewLinks></links>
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
   * A facts row whose join key has no row in the lookup table (or is empty) gets the unknown
   * Category; its City is still read from the facts row.
   */
  @Test
  void rowWithoutLookupMatchKeepsItsOtherMembers() throws Exception {
    // pid 1 reaches cat 10 and pid 2 cat 20, pid 3 has no products row and the last row has an
    // empty pid, so Unknown takes 5 + 1 = 6 while Lyon gets 20 + 5 = 25 and Paris 10 + 1 = 11.
    Files.writeString(cubes.resolve("sales.csv"), "pid,city,amount\n1,Paris,10\n2,Lyon,20\n3,Lyon,5\n,Paris,1\n");
    Files.writeString(cubes.resolve("products.csv"), "pid,cat\n1,10\n2,20\n");
    Files.writeString(cubes.resolve("cats.csv"), "cat,name\n10,Food\n20,Toys\n");
    Files.writeString(cubes.resolve("Shop.icc-schema"), SCHEMA);

    // The empty licence is enough, as only CSV files are read; each statement prints one result,
    // which rows turns into one string.
    List<String> tables = IcCubeTestServer.rows(IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop",
        "SELECT [Measures].[Amount] ON 0, [Geography].[Geography].[City].Members ON 1 FROM [Shop]",
        "SELECT [Measures].[Amount] ON 0, [Category].[Category].[Category].Members ON 1 FROM [Shop]"));

    // Members come out in name order, and the bridge's missing rows must not drop the amounts of
    // those rows from the City totals.
    assertEquals(List.of("Lyon: 25.0 | Paris: 11.0", "Food: 10.0 | Toys: 20.0 | Unknown: 6.0"), tables);
  }
}
