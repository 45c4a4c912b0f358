package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.IcCubeTestServer;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The plug-ins of the plugins directory of the installation, loaded at the start of the server on
 * the example schema (the amounts sum up to 42).
 */
class OlapLoadAllPluginsHelperTest {

  @TempDir
  Path install;

  @TempDir
  Path work;

  /**
   * Writes a plug-in folder: META-INF/plugin.xml and the compiled class sample.[function] whose
   * Java function [function] returns the factor times its argument.
   */
  private static Path plugin(Path folder, String name, String function, int factor) throws Exception {
    // The source lies under src, while the class is compiled into the folder itself, at
    // sample/<function>.class beside META-INF.
    Path source = Files.createDirectories(folder.resolve("src")).resolve(function + ".java");
    // Class and field share the function's name; the static field holds the function the plug-in
    // exposes.
    Files.writeString(source, """
        package sample;
        public class %s {
          public static final rallemex.iccube.plugin.function.OlapPluginUserJavaFunction %s =
              new rallemex.iccube.plugin.function.OlapPluginUserJavaFunction(1, Double.class) {
                @Override
                protected Object doEval(rallemex.iccube.olap.eval.execinstr.gf.context.GFContext context, Object[] args) {
                  return %d * (Double) args[0];
                }
              };
        }""".formatted(function, function, factor));
    // The directory or jar holding the plug-in API, so the compiler resolves
    // OlapPluginUserJavaFunction and GFContext.
    String classPath = Path.of(OlapPluginUserJavaFunction.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // The compiler returns 0 on success; -proc:none skips annotation processing.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-proc:none", "-cp", classPath, "-d", folder.toString(), source.toString()));
    Files.createDirectories(folder.resolve("META-INF"));
    // moduleName is the plug-in name, which allows the qualified call twice!Twice.
    Files.writeString(folder.resolve("META-INF/plugin.xml"), """
        <plugins><name>%s</name><javaFunctions moduleName="%s" className="sample.%s"/></plugins>""".formatted(name, name, function));
    return folder;
  }

  /**
   * Runs the statements, each computing [Measures].[x] with one function, and returns the value of
   * [x] (or its error).
   */
  private List<String> run(String... functions) throws Exception {
    Files.createDirectories(install.resolve("bin"));
    // Each statement applies one function to Amount, whose total over the cube is 42.
    String[] mdx = Stream.of(functions).map(f -> "WITH MEMBER [Measures].[x] AS " + f + "([Measures].[Amount]) SELECT [Measures].[x] ON 0 FROM [Sales]").toArray(String[]::new);
    return IcCubeTestServer.run(IcCubeTestServer.licence(), install, null, work, "Sales", mdx).stream()
        .map(line -> {
          var cell = JsonParser.parseString(line).getAsJsonObject().getAsJsonArray("columns").get(0).getAsJsonObject();
          // A failing cell yields its error description instead of its values.
          return cell.has("errors") ? cell.getAsJsonArray("errors").get(0).getAsJsonObject().get("errorDescription").getAsString() : cell.get("values").toString();
        })
        .toList();
  }

  @Test
  void theFunctionOfAPluginFolderIsCallableInAQuery() throws Exception {
    plugin(install.resolve("plugins/twice"), "twice", "Twice", 2);
    // 2 × 42 = 84, whether the function is called plainly or qualified with its module name.
    assertEquals(List.of("[84.0]", "[84.0]"), run("Twice", "twice!Twice"));
  }

  @Test
  void aJarPluginKeepsItsNameOverAFolderOfTheSameName() throws Exception {
    // jars are listed before the folders: of two plug-ins named alike, the folder is not loaded
    Path folder = plugin(work.resolve("calc"), "calc", "Thrice", 3);
    try (OutputStream file = Files.newOutputStream(Files.createDirectories(install.resolve("plugins")).resolve("calc.jar"));
         JarOutputStream jar = new JarOutputStream(file);
         Stream<Path> files = Files.walk(folder)) {
      for (Path entry : files.filter(Files::isRegularFile).toList()) {
        // Jar entry names need '/' whatever the platform's separator.
        jar.putNextEntry(new JarEntry(folder.relativize(entry).toString().replace('\\', '/')));
        jar.write(Files.readAllBytes(entry));
      }
    }
    plugin(install.resolve("plugins/calc"), "calc", "Once", 1);
    // Thrice comes from the jar: 3 × 42 = 126. The folder calc is not loaded, so Once is unknown.
    assertEquals(List.of("[126.0]", "OLAP_UNKNOWN_DIMENSION_HIERARCHY [Once]"), run("Thrice", "Once"));
  }
}
