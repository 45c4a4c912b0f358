/*
 * Compiles two plug-in classes once at runtime and keeps their byte code in a map that no class
 * path can reach. Each loader serves classes only from that map through its content object.
 * Plug-in descriptors are written as META-INF/plugin.xml in a temporary folder and unmarshalled.
 * The descriptor entries then go through setupAndValidate with a loader before register is called,
 * which defines the classes and records the registered functions or authentication service.
 */
package rallemex.iccube.plugin;

import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.authentication.OlapAuthenticationServiceClasses;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPluginContainer;
import rallemex.iccube.configuration.component.plugins.function.OlapConfFunctionPlugin;
import rallemex.iccube.configuration.component.plugins.intializer.OlapConfAuthenticationServicePlugin;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test calls newLoader, so classes defined by one test's loader are never shared with another
 * test.
 */
class OlapPluginClassLoaderTest {

    /**
     * Byte code of the plug-in classes, by class name: they are on no class path.
     */
    private static final Map<String, byte[]> BYTE_CODE = new HashMap<>();

    @TempDir
    static Path dir;

    @BeforeAll
    static void compilePluginClasses() throws Exception {
        // The folders follow the sample.plugin package, which the compiler needs to place the
        // class files in matching folders under out.
        final Path src = Files.createDirectories(dir.resolve("src/sample/plugin"));
        Files.writeString(src.resolve("Functions.java"), """
                package sample.plugin;
                public class Functions {
                    public static final rallemex.iccube.plugin.function.OlapPluginUserJavaFunction Twice =
                            new rallemex.iccube.plugin.function.OlapPluginUserJavaFunction(1, Double.class) {
                                @Override
                                protected Object doEval(rallemex.iccube.olap.eval.execinstr.gf.context.GFContext context, Object[] args) {
                                    return 2 * (Double) args[0];
                                }
                            };
                }""");
        // An empty class is enough here: it serves as the authentication service class and as the
        // class that the define-once test loads.
        Files.writeString(src.resolve("Auth.java"), "package sample.plugin; public class Auth {}");
        final Path out = dir.resolve("out");
        // The class path is the location holding OlapPluginUserJavaFunction, so that the generated
        // source can extend it.
        final String classPath = Path.of(OlapPluginUserJavaFunction.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Exit status 0 means the compilation succeeded; -proc:none turns off annotation
        // processing.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-proc:none", "-cp", classPath, "-d", out.toString(),
                src.resolve("Functions.java").toString(), src.resolve("Auth.java").toString()));
        try (Stream<Path> files = Files.walk(out)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // The path relative to out, with separators turned into dots and the .class suffix
                // removed, gives the binary name; for example, sample/plugin/Functions$1.class
                // becomes sample.plugin.Functions$1, the key the loader asks for.
                final String name = out.relativize(file).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                BYTE_CODE.put(name, Files.readAllBytes(file));
            }
        }
    }

    /**
     * Each call returns a fresh loader whose content answers byte code requests from the shared
     * map.
     */
    private static OlapPluginClassLoader newLoader() {
        return new OlapPluginClassLoader(new OlapLixContent(new Object[0], new Object[0]) {
            @Override
            public byte[] getByteCode(String name) {
                // Map.get returns null for any name that was not compiled here, such as
                // sample.plugin.Missing.
                return BYTE_CODE.get(name);
            }
        });
    }

    /**
     * Reads META-INF/plugin.xml of a plug-in folder as the plug-ins loader does.
     */
    private static OlapConfPluginContainer readPlugin(String xml) throws Exception {
        // Every call writes into the same folder, so each descriptor replaces the previous
        // plugin.xml.
        final Path location = Files.createDirectories(dir.resolve("plugins/sample"));
        Files.createDirectories(location.resolve("META-INF"));
        Files.writeString(location.resolve("META-INF/plugin.xml"), xml);
        // The reader is obtained from the folder location and closed once the container has been
        // unmarshalled from it.
        try (Reader reader = OlapConfPluginContainer.getLocationReader(location.toFile())) {
            return CdXmlUtils.unmarshall(location.toFile(), reader, OlapConfPluginContainer.class);
        }
    }

    @Test
    void registersFunctionsOfPluginClassesDefinedFromContent() throws Exception {
        final OlapConfPluginContainer plugin = readPlugin("""
                <plugins>
                  <name>sample</name>
                  <javaFunctions moduleName="sample" className="sample.plugin.Functions"/>
                  <javaFunctions moduleName="sample" className="sample.plugin.Missing"/>
                </plugins>""");
        assertEquals("sample", plugin.getName());
        final List<OlapConfFunctionPlugin> functions = plugin.getFunctions();
        // Both entries are kept even though sample.plugin.Missing does not exist, so reading the
        // descriptor does not check the classes.
        assertEquals(2, functions.size());

        final OlapPluginClassLoader loader = newLoader();
        // setupAndValidate runs with the loader before register, which then records the functions
        // in a new repository.
        functions.get(0).setupAndValidate(loader);
        final List<OlapFunction> registered = functions.get(0).register(new OlapFunctionRepository());
        // Twice is registered twice, once under its module-qualified name and once bare.
        assertEquals(List.of("sample!Twice", "Twice"), registered.stream().map(OlapFunction::getName).toList());
        // the anonymous function class is defined from the content as well
        assertTrue(loader.isLoaded("sample.plugin.Functions"));
        assertTrue(loader.isLoaded("sample.plugin.Functions$1"));
        // A platform class must not count as loaded by this loader.
        assertFalse(loader.isLoaded(String.class.getName()));

        // The missing class is only rejected at setup, and the error carries the invalid Java
        // class name code.
        final OlapConfigurationException missing = assertThrows(OlapConfigurationException.class, () -> functions.get(1).setupAndValidate(loader));
        assertEquals(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, missing.getError().getCode());
    }

    @Test
    void definesEachNameOnce() throws Exception {
        final OlapPluginClassLoader loader = newLoader();
        final Class<?> auth = loader.loadClass("sample.plugin.Auth");
        // The class must be defined by the plug-in loader itself, since its byte code exists only
        // in the map.
        assertSame(loader, auth.getClassLoader());
        assertSame(auth, loader.loadClass("sample.plugin.Auth"));
        // Calling findClass directly for a name that is already defined throws, while loadClass
        // still returns the first class afterwards.
        assertThrows(Throwable.class, () -> loader.findClass("sample.plugin.Auth"));
        assertSame(auth, loader.loadClass("sample.plugin.Auth"));
    }

    @Test
    void registersPluginAuthenticationServiceOnce() throws Exception {
        final OlapConfAuthenticationServicePlugin service = readPlugin("""
                <plugins><name>sample</name><authenticationService className="sample.plugin.Auth"/></plugins>""").getAuthenticationService();
        service.setupAndValidate(newLoader());

        final OlapAuthenticationServiceClasses services = new OlapAuthenticationServiceClasses();
        // Registering the service stores its class under the class name and returns that same
        // class.
        final Class<?> registered = service.register(services);
        assertSame(registered, services.get("sample.plugin.Auth"));
        assertEquals(OlapPluginClassLoader.class, registered.getClassLoader().getClass());
        // Registering the same service a second time throws.
        assertThrows(RuntimeException.class, () -> service.register(services));
    }
}
