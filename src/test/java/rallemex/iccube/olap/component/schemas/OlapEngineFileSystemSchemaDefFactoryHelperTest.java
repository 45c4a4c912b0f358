/*
 * Writes three empty schema factory files into a temporary cubes directory and asks a helper,
 * given that directory for both of its directory arguments, to list them with a maximum count.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.common.fs.CdVFileSystem;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Schema factory files kept in the cubes directory.
 */
class OlapEngineFileSystemSchemaDefFactoryHelperTest {

  @TempDir
  Path cubes;

  @Test
  void listingStopsAtMaxCount() throws Exception {
    for (String name : new String[]{"a", "b", "c"}) {
      Files.writeString(cubes.resolve(name + ".icc-schema"), "");
    }
    OlapEngineFileSystemSchemaDefFactoryHelper helper =
        new OlapEngineFileSystemSchemaDefFactoryHelper(new CdVFileSystem(), null, cubes.toFile(), cubes.toFile(), null);

    // Three files exist and the limit is 2, so a size of 2 shows that the listing is cut at the
    // limit.
    assertEquals(2, helper.retrieveRelativeSchemaFactoryFiles(2).size());
  }
}
