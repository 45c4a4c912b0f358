/*
 * Runs a whole server on a schema made by the cube-based factory: the test writes a CSV file and a
 * schema file into one temporary directory, points the schema at that directory, queries the cube
 * through IcCubeTestServer and checks the single JSON line it returns. The CSV header alone
 * defines the cube, naming the level for one column and, for the measure, its type.
 */
package rallemex.iccube.builder.factory.schema;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A schema made by the cube-based schema factory, loaded by the program.
 */
class OlapBuilderCubeBasedSchemaDefFactoryTest {

  @Test
  void aSingleFileCubeIsBuiltFromTheHeaderOfItsFile(@TempDir Path cubes, @TempDir Path work) throws Exception {
    // Three fact rows; France appears twice, so its amounts 10 and 5 must be summed.
    Files.writeString(cubes.resolve("sales.csv"), "[Country].[Country].[Country],[Measures].[Amount]<Type.Double>\nFrance,10\nSpain,7\nFrance,5\n");
    // formatted fills the directory element with the path of the temporary directory that holds
    // sales.csv.
    Files.writeString(cubes.resolve("S.icc-schema"), """
        <?xml version="1.0" encoding="UTF-8"?>
        <cubeBasedSchemaFactory>
          <cubeFactories>
            <singleFileCubeFactory aggregateDataSourceFacts="false">
              <cubeName>C</cubeName>
              <cubeDescription>Sales</cubeDescription>
              <directory>%s</directory>
              <fileDef><fileName>sales.csv</fileName><columnSeparator>,</columnSeparator></fileDef>
            </singleFileCubeFactory>
          </cubeFactories>
          <schemaName>S</schemaName>
          <schemaDescription>Sales</schemaDescription>
          <schemaGroup>Test</schemaGroup>
          <autoCleanUpTableColumns>false</autoCleanUpTableColumns>
        </cubeBasedSchemaFactory>
        """.formatted(cubes));

    List<String> lines = IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "S",
                                              "SELECT [Measures].[Amount] ON 0, [Country].[Country].[Country].Members ON 1 FROM [C]");
    // Exactly one output line is expected; on failure the lines are shown as the message.
    assertEquals(1, lines.size(), lines::toString);
    JsonObject table = JsonParser.parseString(lines.get(0)).getAsJsonObject();
    // The row member names come from entry 1 of infos and the values from entry 1 of columns:
    // France 10 + 5 = 15.0, Spain 7.0.
    assertEquals("[\"France\",\"Spain\"][15.0,7.0]",
                 table.getAsJsonArray("infos").get(1).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("names").toString()
                 + table.getAsJsonArray("columns").get(1).getAsJsonObject().getAsJsonArray("values"));
  }
}
