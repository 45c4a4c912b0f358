package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Facts in files as the server loads them: the schema's storage policy asks for them, the licence
 * grants them and the example configuration sizes the files.
 */
class OlapFactMemMapListTest {

  @Test
  void aSchemaWithItsFactsInFilesAnswers(@TempDir Path cubes, @TempDir Path work) throws Exception {
    // String.replace acts on every "<cube ", so each cube element gets the storage policy in front
    // of it.
    String schema = Files.readString(Path.of("example/cubes/Sales.icc-schema")).replace("<cube ", "<storagePolicy>FACTS_IN_FILES</storagePolicy>\n<cube ");
    Files.writeString(cubes.resolve("Sales.icc-schema"), schema);
    // France appears twice: 10 + 5 gives the 15.0 expected below.
    Files.writeString(cubes.resolve("sales.csv"), "country,amount\nFrance,10\nGermany,20\nFrance,5\nSpain,7\n");

    // The licence's "mmapFacts" grant is what lets the server honour the policy.
    List<String> lines = IcCubeTestServer.run(IcCubeTestServer.licence("mmapFacts", true), cubes, work, "Sales",
                                              "SELECT [Measures].[Amount] ON 0, [Country].[Country].[Country].Members ON 1 FROM [Sales]");
    assertTrue(lines.get(0).contains("\"values\":[15.0,20.0,7.0]"), lines.get(0));
  }
}
