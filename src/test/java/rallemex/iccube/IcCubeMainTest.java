/*
 * Runs the server start on the repository's example, in two ways. Through IcCubeTestServer with a
 * licence of the tests' own, it checks that a query returns its cells as a JSON line and that an
 * unknown measure prints an error line. It then checks the example's real licence file: the
 * verifier refuses it with exit code -2, and a separate JVM running IcCubeMain exits with that
 * code and prints the same message.
 */
package rallemex.iccube;

import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.iccube.info.OlapLixVerifier;
import rallemex.iccube.runtime.OlapRuntimeFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start on the example of the repository (example/): run from the project's root directory.
 */
class IcCubeMainTest {

  @Test
  void answersTheMdxOfTheInputBehindTheLicenceCheck(@TempDir Path work) throws Exception {
    // licence() grants no attribute, and a null cubes directory keeps the example's. Each
    // statement prints one line.
    List<String> lines = IcCubeTestServer.run(IcCubeTestServer.licence(), null, work, "Sales",
                                              "SELECT [Measures].[Amount] ON 0, [Country].[Country].[Country].Members ON 1 FROM [Sales]",
                                              "SELECT [Measures].[Quantity] ON 0 FROM [Sales]");
    assertEquals(2, lines.size());

    JsonObject table = JsonParser.parseString(lines.get(0)).getAsJsonObject();
    // The second entry of infos describes axis 1, the rows, and its first element lists the member
    // names.
    JsonArray rows = table.getAsJsonArray("infos").get(1).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("names");
    JsonArray amounts = table.getAsJsonArray("columns").get(1).getAsJsonObject().getAsJsonArray("values");
    assertEquals("[\"France\",\"Germany\",\"Spain\"]", rows.toString());
    // France, Germany and Spain get 15, 20 and 7 from the example's data.
    assertEquals("[15.0,20.0,7.0]", amounts.toString());

    // The second statement does not stop the run. It prints its error as the code followed by the
    // bracketed argument.
    assertEquals("OLAP_UNKNOWN_MEASURE [[Measures].[Quantity]]", lines.get(1));
  }

  @Test
  void stopsOnTheLicenceCheck() throws Exception {
    // The message and the exit code the verifier gives for the licence file of the example.
    List<String> messages = new ArrayList<>();
    List<Integer> exitCodes = new ArrayList<>();
    // The handler records the message and code instead of acting on them, so the verifier can be
    // called inside the test JVM.
    CdFatalErrorHandler handler = new CdFatalErrorHandler(false) {
      @Override
      public void handle(String error, int exitCode) {
        messages.add(error);
        exitCodes.add(exitCode);
      }
    };
    // The licence file is looked for next to the configuration file, under
    // IcCubeMain.LICENSE_FILE_NAME.
    File lic = new File(new File(IcCubeTestServer.CONFIGURATION).getAbsoluteFile().getParentFile(), IcCubeMain.LICENSE_FILE_NAME);
    // On refusal, verify returns null and hands -2 to the handler.
    assertNull(OlapLixVerifier.verify(handler, lic, true));
    assertEquals(List.of(-2), exitCodes);

    // The real start runs in its own JVM, with the example's install directory and the test
    // classpath, because its fatal handler ends the process.
    Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                       "-D" + OlapRuntimeFactory.IC_CUBE_INSTALL + "=" + IcCubeTestServer.INSTALL,
                                       "-cp", System.getProperty("java.class.path"),
                                       IcCubeMain.class.getName(), IcCubeTestServer.CONFIGURATION, "Sales")
        .redirectErrorStream(true)
        .start();
    // Closing the child's input gives it no statements to read.
    start.getOutputStream().close();
    String output = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

    // The parent sees only the low eight bits of the exit status, so -2 is expected as 254. The
    // output is the assertion message.
    assertEquals(-2 & 0xFF, start.waitFor(), output);
    // The child prints the same message the handler recorded above.
    assertTrue(output.contains(messages.get(0)), output);
  }
}
