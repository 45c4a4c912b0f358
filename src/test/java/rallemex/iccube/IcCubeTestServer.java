package rallemex.iccube;

import rallemex.iccube.configuration.OlapServerConfiguration;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.runtime.OlapRuntimeFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Starts the server behind the licence check as IcCubeMain.run does, on the example configuration
 * with its cubes and data directories moved, and returns the lines it prints.
 */
public final class IcCubeTestServer {

  public static final String CONFIGURATION = "example/icCube.xml";
  public static final String INSTALL = "example/install";

  private IcCubeTestServer() {
  }

  /**
   * A licence content of the tests' own: not missing, and granting what the given attributes name.
   */
  public static OlapLixContent licence(Object... namesAndValues) {
    Object[] names = new Object[namesAndValues.length / 2];
    Object[] values = new Object[namesAndValues.length / 2];
    for (int idx = 0; idx < names.length; idx++) {
      names[idx] = namesAndValues[2 * idx];
      values[idx] = namesAndValues[2 * idx + 1];
    }
    return new OlapLixContent(names, values) {
      @Override
      public boolean isMissing() {
        return false;
      }
    };
  }

  /**
   * Runs the statements against the schema of the cubes directory (null: the example's) with the
   * server's data under the work directory.
   */
  public static List<String> run(OlapLixContent lix, Path cubes, Path work, String schemaName, String... mdx) throws Exception {
    return run(lix, Path.of(INSTALL), cubes, work, schemaName, mdx);
  }

  /**
   * As above with the installation directory given (its bin and plugins directories).
   */
  public static List<String> run(OlapLixContent lix, Path install, Path cubes, Path work, String schemaName, String... mdx) throws Exception {
    return run(lix, Path.of(CONFIGURATION), install, cubes, work, schemaName, mdx);
  }

  /**
   * As above with the configuration file read from the source given (a test's own copy of the
   * example's).
   */
  public static List<String> run(OlapLixContent lix, Path source, Path install, Path cubes, Path work, String schemaName, String... mdx) throws Exception {
    String text = Files.readString(source)
        .replace("\"example/cubes\"", "\"" + (cubes != null ? cubes.toAbsolutePath().toString() : "example/cubes") + "\"")
        .replace("\"target/example/", "\"" + work.toAbsolutePath() + "/");
    File configurationFile = work.resolve("icCube.xml").toFile();
    Files.writeString(configurationFile.toPath(), text);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String previous = System.getProperty(OlapRuntimeFactory.IC_CUBE_INSTALL);
    System.setProperty(OlapRuntimeFactory.IC_CUBE_INSTALL, install.toString());
    try {
      OlapRuntime runtime = OlapRuntimeFactory.create();
      OlapServerConfiguration configuration = OlapServerConfiguration.read(runtime, configurationFile);
      IcCubeMain.run(lix, runtime, configuration, schemaName, new BufferedReader(new StringReader(String.join("\n", mdx))), new PrintStream(out, true, StandardCharsets.UTF_8));
    } finally {
      if (previous == null) {
        System.clearProperty(OlapRuntimeFactory.IC_CUBE_INSTALL);
      } else {
        System.setProperty(OlapRuntimeFactory.IC_CUBE_INSTALL, previous);
      }
    }
    return out.toString(StandardCharsets.UTF_8).lines().toList();
  }

  /**
   * The printed lines with each result of one measure on columns given as its rows, "member: value"
   * separated by " | ".
   */
  public static List<String> rows(List<String> lines) {
    List<String> tables = new ArrayList<>();
    for (String line : lines) {
      if (!line.startsWith("{")) {
        tables.add(line);
        continue;
      }
      JsonObject json = JsonParser.parseString(line).getAsJsonObject();
      JsonArray names = json.getAsJsonArray("infos").get(1).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("names");
      JsonArray values = json.getAsJsonArray("columns").get(1).getAsJsonObject().getAsJsonArray("values");
      List<String> rows = new ArrayList<>();
      for (int row = 0; row < json.get("rowCount").getAsInt(); row++) {
        rows.add(names.get(row).getAsString() + ": " + values.get(row).getAsString());
      }
      tables.add(String.join(" | ", rows));
    }
    return tables;
  }
}
