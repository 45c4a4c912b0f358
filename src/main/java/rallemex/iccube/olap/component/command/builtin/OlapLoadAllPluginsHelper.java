/*
 * Finds plugin locations for the current run mode, reads each plugin's META-INF/plugin.xml
 * descriptor, and registers what it declares with the OLAP engine component: initializer,
 * authentication service, functions, builder classes, method modules, UI localizations and table
 * aggregators. loadAllPlugins is the entry point. It clears the engine's plugins, notifies the
 * class processors, collects the locations, then handles each location in list order; a location
 * without a descriptor is recorded as a dependency. Each plugin gets its own class loader over all
 * locations and its own error manager. Most configuration and IO failures are logged, reported to
 * the request status manager and attached to their location, so the remaining plugins still load.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.version.CdVersion;
import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.configuration.OlapConfigurationError;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.iccube.configuration.component.plugins.OlapConfPluginContainer;
import rallemex.iccube.configuration.component.plugins.builder.OlapConfBuilderPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfFunctionPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfJavaTableAgrregatorPlugin;
import rallemex.iccube.configuration.component.plugins.intializer.OlapConfAuthenticationServicePlugin;
import rallemex.iccube.configuration.component.plugins.intializer.OlapConfInitializerPlugin;
import rallemex.iccube.configuration.component.plugins.localization.OlapConfLocalizationPlugin;
import rallemex.iccube.configuration.component.plugins.method.OlapConfMethodsPlugin;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.plugins.OlapEnginePluginInfo;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.plugin.OlapPluginClassLoader;
import rallemex.iccube.plugin.OlapPluginErrorManager;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.runtime.OlapRuntime;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapLoadAllPluginsHelper {
  /**
   * Optional second plugin directory; it is scanned only in the production branch, and only when
   * it exists as a directory.
   */
  private final @Nullable File                             additionalPlugins;
  /**
   * Non-null class processors; each gets onBegin once per load and onClassRegistered for every
   * builder class that registers successfully.
   */
  private final List<OlapConfPluginClassProcessor>         processors;
  private final OlapEngineRequestContext                   olapEngineRequestContext;
  private final OlapEngineComponent                        olapEngine;
  private final CdVFileSystem                              vfs;

  /**
   * Both a null varargs array and null elements are dropped, so later loops over the processors
   * never need a null check.
   */
  public OlapLoadAllPluginsHelper(CdVFileSystem vfs, OlapEngineRequestContext olapEngineRequestContext, @Nullable File additionalPlugins, OlapConfPluginClassProcessor... processors) {
    this.vfs = vfs;
    this.olapEngineRequestContext = olapEngineRequestContext;
    this.additionalPlugins = additionalPlugins;
    this.processors = new ArrayList<>();
    if (processors != null) {
      for (OlapConfPluginClassProcessor processor : processors) {
        if (processor != null) {
          this.processors.add(processor);
        }
      }
    }

    // The engine is read once from the request context, so every registration in this helper goes
    // to the same component.
    olapEngine = olapEngineRequestContext.getOlapEngineComponent();
  }

  /**
   * Parses the descriptor of a plugin location into a container. Three failure kinds are logged
   * and turned into an OlapConfigurationException: JAXBException and DataBindingException map to
   * XML_ERROR, and IOException maps to IO_ERROR. doLoadAllPlugins catches that exception and
   * attaches its error to the location.
   */
  private static OlapConfPluginContainer unmarshallPluginContainer(File pluginLocation) throws OlapConfigurationException {
    try {
      Reader pluginReader = OlapConfPluginContainer.getLocationReader(pluginLocation);
      try {
        return (OlapConfPluginContainer) CdXmlUtils.unmarshall(pluginLocation, pluginReader, OlapConfPluginContainer.class);
      } finally {
        // The reader is closed on success and on failure, before any catch block builds its
        // message.
        IOUtils.closeQuietly(pluginReader);
      }
    } catch (JAXBException ex) {
      OlapLoggers.PLUGINS.error("[plugins] Failed to unmarshall plugin [" + pluginLocation.getAbsolutePath() + "]", ex);

      final String message = "plugin error : could not read XML file (" + pluginLocation.getAbsolutePath() + ") : " + CdXmlUtils.getJAXBMessage(ex);
      throw new OlapConfigurationException(pluginLocation.getAbsolutePath(),OlapConfigurationErrorCode.XML_ERROR,message);
    } catch (DataBindingException ex) {
      OlapLoggers.PLUGINS.error("[plugins] Failed to unmarshall plugin [" + pluginLocation.getAbsolutePath() + "]", ex);

      final String message = "plugin error : could not read XML file (" + pluginLocation.getAbsolutePath() + ") : " + ex.getMessage();
      throw new OlapConfigurationException(pluginLocation.getAbsolutePath(),OlapConfigurationErrorCode.XML_ERROR,message);
    } catch (IOException ex) {
      OlapLoggers.PLUGINS.error("[plugins] Failed to unmarshall plugin [" + pluginLocation.getAbsolutePath() + "]", ex);

      final String message = "plugin error : could not read XML file (" + pluginLocation.getAbsolutePath() + ") : " + ex.getMessage();
      throw new OlapConfigurationException(pluginLocation.getAbsolutePath(),OlapConfigurationErrorCode.IO_ERROR,message);
    }
  }

  /**
   * A name ending in ".jar", checked without regard to case, is opened as an archive and searched
   * for the META-INF/plugin.xml entry; any other location is treated as a directory and tested on
   * disk. A listed jar that is missing or unreadable makes JarFile throw IOException, which the
   * caller records as IO_ERROR for that location.
   */
  private static boolean isPlugin(File jarFile) throws IOException {
    if (jarFile.getName().toLowerCase().endsWith(".jar")) {
      try (JarFile jar = new JarFile(jarFile)) {
        JarEntry entry = jar.getJarEntry("META-INF/plugin.xml");
        return entry != null;
      }
    }

    File metaInf = new File(jarFile, "META-INF");
    File xml = new File(metaInf, "plugin.xml");
    return xml.exists();
  }

  /**
   * onAllPluginsLoaded runs only when doLoadAllPlugins returns normally; a RuntimeException from
   * listing files or building URLs skips it.
   */
  public void loadAllPlugins(@Nullable OlapLixContent classes) {
    doLoadAllPlugins(classes); olapEngine.onAllPluginsLoaded();
  }

  private void doLoadAllPlugins(@Nullable OlapLixContent classes) {
    // Plugins already registered for this engine are cleared first, so a repeated load starts from
    // an empty registry rather than adding to it.
    this.olapEngine.clearAllPlugins(getRequestUuid());
    for (OlapConfPluginClassProcessor processor : processors) {
      processor.onBegin();
    }

    final IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
    List<File> pluginLocations = this.getPluginLocations();
    // The full location list, dependencies included, is given to the engine before any descriptor
    // is read.
    olapEngine.addAllPluginsLocations(pluginLocations);

    // Holds plugin names seen so far. The first location in list order with a given name is
    // loaded, and each later one is reported as DUPLICATED_PLUGIN_NAME and skipped. For example, a
    // name found both in the main directory and in the additional directory keeps the main
    // directory's copy, because that directory is listed first.
    Set<String> done = new HashSet<>();
    for (File pluginLocation : pluginLocations) {
      OlapLoggers.PLUGINS.info("[plugins] Location : [" + pluginLocation.getAbsolutePath() + "]");

      try {
        if (isPlugin(pluginLocation)) {
          OlapConfPluginContainer pluginContainer = unmarshallPluginContainer(pluginLocation);
          // The location is set on the container before it is registered; loadPluginContainer
          // reads it back for logging.
          pluginContainer.setLocation(pluginLocation);
          String pluginName = pluginContainer.getName();

          if (done.contains(pluginName)) {
            OlapConfigurationError error = new OlapConfigurationError(OlapConfigurationErrorCode.DUPLICATED_PLUGIN_NAME, pluginName, pluginLocation.getAbsolutePath());
            statusManager.onRequestError(getRequestUuid(), error);
            olapEngine.addPluginLocationErrors(pluginLocation, Arrays.asList(error));

            continue;
          }

          done.add(pluginContainer.getName());
          olapEngine.addPluginContainer(pluginContainer.getName(), pluginLocation, pluginContainer);

          // A fresh error manager per plugin keeps each location's error list separate.
          OlapPluginErrorManager errorManager = new OlapPluginErrorManager();
          try {
            loadPluginContainer(errorManager, classes, pluginLocations, pluginContainer);
          } finally {
            statusManager.onRequestErrors(getRequestUuid(), errorManager.getErrors());
            olapEngine.addPluginLocationErrors(pluginLocation, errorManager.getErrors());
          }
        } else {
          // Locations without a descriptor, such as library jars, are not loaded as plugins but
          // stay on every plugin's class path through asURLs.
          olapEngine.addPluginDependency(pluginLocation);
        }
      } catch (IOException ex) {
        OlapLoggers.PLUGINS.error("Unexpected IO error", ex);

        OlapConfigurationError error = new OlapConfigurationError(OlapConfigurationErrorCode.IO_ERROR, ex.getMessage());
        statusManager.onRequestError(getRequestUuid(), error);
        olapEngine.addPluginLocationErrors(pluginLocation, Arrays.asList(error));
      } catch (OlapConfigurationException ex) {
        statusManager.onRequestError(getRequestUuid(), ex.getError());
        olapEngine.addPluginLocationErrors(pluginLocation, Arrays.asList(ex.getError()));
      }
    }
  }

  /**
   * Builds the plugin's class loader and info, then registers each kind of contribution in a fixed
   * order, with initialization first. Each register method catches its own
   * OlapConfigurationException, so a failing item does not stop the items after it. The info
   * object is added to the engine even when some items failed.
   */
  private void loadPluginContainer(OlapPluginErrorManager errorManager, @Nullable OlapLixContent classes, List<File> pluginLocations, OlapConfPluginContainer pluginContainer) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + pluginContainer.getName() + "] File [" + pluginContainer.getLocation().getAbsolutePath() + "]");

    // A new class loader is created for each plugin, so classes from two plugins are loaded by
    // different loaders even when they share dependency jars.
    OlapPluginClassLoader classLoader = new OlapPluginClassLoader(classes, asURLs(pluginLocations));
    OlapEnginePluginInfo plugin = new OlapEnginePluginInfo(pluginContainer);

    registerInitialization(errorManager, plugin, classLoader);

    registerAuthenticationService(errorManager, plugin, classLoader);
    registerFunctions(errorManager, plugin, classLoader);
    registerBuilderClasses(errorManager, plugin, classLoader);
    registerMethods(errorManager, plugin, classLoader);
    registerGwtLocalization(errorManager, plugin, classLoader);
    registerTableAggregators(errorManager, plugin, classLoader);

    olapEngine.addPluginInfo(plugin);
  }

  /**
   * The plugin classes are looked up in every location, dependencies included.
   */
  private static URL[] asURLs(List<File> pluginLocations) {
    // The URL array is index-aligned with the location list. A MalformedURLException becomes a
    // RuntimeException, which doLoadAllPlugins does not catch.
    URL[] urls = new URL[pluginLocations.size()];
    for (int idx = 0; idx < urls.length; idx++) {
      try {
        urls[idx] = pluginLocations.get(idx).toURI().toURL();
      } catch (MalformedURLException ex) {
        throw new RuntimeException("unexpected plugin location [" + pluginLocations.get(idx) + "]", ex);
      }
    }
    return urls;
  }

  /**
   * The initializer section is optional. It is only set up and validated here, and nothing is
   * recorded on the plugin info.
   */
  private void registerInitialization(OlapPluginErrorManager errorManager, OlapEnginePluginInfo plugin, @Nullable OlapPluginClassLoader classLoader) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] initialization");
    OlapConfPluginContainer container = plugin.getContainer();
    OlapConfInitializerPlugin initialization = container.getInitialization();
    if (initialization != null) {
      try {
        initialization.setupAndValidate(classLoader);
      } catch (OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] Initialization plugin error - ("+plugin.getName()+") could not register classes : ", ex);
        errorManager.collectError(ex);
      }
    }
  }

  private void registerAuthenticationService(OlapPluginErrorManager errorManager, OlapEnginePluginInfo plugin, OlapPluginClassLoader classLoader) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] auth. service");
    OlapConfPluginContainer container = plugin.getContainer();
    OlapConfAuthenticationServicePlugin service = container.getAuthenticationService();
    if (service != null) {
      try {
        service.setupAndValidate(classLoader);
        // The engine may return null, and in that case no authentication class is recorded on the
        // plugin info.
        Class<?> clazz = olapEngine.registerUserDefinedAuthenticationService(service);
        if (clazz != null) {
          plugin.addRegisteredAuthenticationClass(clazz);
        }
      } catch (OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] Authentication plugin error - ("+plugin.getName()+") could not register classes : ", ex);
        errorManager.collectError(ex);
      }
    }
  }

  /**
   * Each localization is set up and then registered globally with OlapBabylonService rather than
   * through the engine component. One failing entry is collected and the loop moves on.
   */
  private void registerGwtLocalization(OlapPluginErrorManager errorManager, OlapEnginePluginInfo plugin, OlapPluginClassLoader classLoader) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] localization");
    List<OlapConfLocalizationPlugin> localizations = plugin.getContainer().getLocalizations();
    for (OlapConfLocalizationPlugin localization : localizations) {
      try {
        localization.setupAndValidate(classLoader);
        OlapBabylonService.registerAlternateLocalization(localization.getLocalization());
      } catch (OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] UI localization plugin error - ("+plugin.getName()+") could not register classes : ", ex);
        errorManager.collectError(ex);
      }
    }
  }

  private void registerMethods(OlapPluginErrorManager errorManager, OlapEnginePluginInfo plugin, OlapPluginClassLoader classLoader) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] methods");
    List<OlapConfMethodsPlugin> methods = plugin.getContainer().getMethods();
    for (OlapConfMethodsPlugin method : methods) {
      String moduleName = method.getModuleName();
      OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] methods : " + moduleName);
      // A module the request context does not authorize is skipped silently, with no error
      // collected and nothing registered.
      if (!olapEngineRequestContext.isMethodsModuleAuthorized(moduleName)) continue;

      try {
        OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] methods : " + moduleName + " setup/validate");
        method.setupAndValidate(classLoader);
        // Registration happens only after setupAndValidate succeeds. The returned factory is
        // stored on the plugin info so the plugin's methods stay linked to it.
        OlapModuleMethodCallInstrFactory registeredMethods = olapEngine.registerModuleMethods(method);

        OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] methods : " + moduleName + " register");
        plugin.addRegisteredModuleMethods(registeredMethods);
      } catch (OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] Methods plugin error - (" + plugin.getName() + ") : ", ex);
        errorManager.collectError(ex);
      }
    }
  }

  private void registerFunctions(OlapPluginErrorManager errorManager, OlapEnginePluginInfo plugin, OlapPluginClassLoader classLoader) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] functions");
    List<OlapConfFunctionPlugin> functions = plugin.getContainer().getFunctions();
    for (OlapConfFunctionPlugin function : functions) {
      try {
        function.setupAndValidate(classLoader);
        // One function declaration can yield several OlapFunction objects, and all of them are
        // recorded on the plugin info.
        List<OlapFunction> registeredFunctions = olapEngine.registerUserDefinedFunction(function);
        plugin.addRegisteredFunctions(registeredFunctions);
      } catch (OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] Function plugin error - ("+plugin.getName()+") could not register function : ", ex);
        errorManager.collectError(ex);
      }
    }
  }

  private void registerTableAggregators(OlapPluginErrorManager errorManager, OlapEnginePluginInfo plugin, OlapPluginClassLoader classLoader) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] table Aggregators");
    List<OlapConfJavaTableAgrregatorPlugin> aggregators = plugin.getContainer().getTableAggregator();
    for (OlapConfJavaTableAgrregatorPlugin aggregator : aggregators) {
      try {
        aggregator.setupAndValidate(classLoader);
        // The aggregator declaration itself is what gets recorded on the plugin info, since the
        // engine call returns no value.
        olapEngine.registerDataAggregator(aggregator);
        plugin.addRegisteredTableAggregators(aggregator);
      } catch (OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] Function plugin error - ("+plugin.getName()+") could not register function : ", ex);
        errorManager.collectError(ex);
      }
    }
  }

  private void registerBuilderClasses(OlapPluginErrorManager errorManager, OlapEnginePluginInfo plugin, OlapPluginClassLoader classLoader) {
    OlapLoggers.PLUGINS.info("[plugins] Name [" + plugin.getName() + "] builder");
    List<OlapConfBuilderPlugin> builders = plugin.getContainer().getBuilders();
    for (OlapConfBuilderPlugin builder : builders) {
      try {
        builder.setupAndValidate(classLoader);
        // The processors are told about the class only after it has registered with the engine. If
        // registration throws, they never see it.
        Class registeredBuilderClass = olapEngine.registerUserDefinedBuilderClass(builder);
        plugin.addRegisteredBuilderClass(registeredBuilderClass);

        for (OlapConfPluginClassProcessor processor : processors) {
          processor.onClassRegistered(registeredBuilderClass);
        }
      } catch (OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] Builder plugin error - (" + plugin.getName() + ") could not register classes : ", ex);
        errorManager.collectError(ex);
      }
    }
  }

  /**
   * IDEA mode is checked before CI mode, and neither branch uses additionalPlugins.
   */
  private List<File> getPluginLocations() {
    OlapEngineApplicationContext applicationContext = olapEngineRequestContext.getApplicationContext();
    if (applicationContext.isIDEA()) return doGetPluginLocationsForIDEA();
    if (applicationContext.isCI()) return doGetPluginLocationsForCI();
    return doGetPluginLocations();
  }

  /**
   * The main plugins directory is scanned before the additional one, and that order decides which
   * copy wins when two plugins share a name.
   */
  private List<File> doGetPluginLocations() {
    List<File> plugins = new ArrayList<>();
    doGetPluginLocations(plugins, olapEngine.getPluginsDirectory());
    if (additionalPlugins != null && additionalPlugins.isDirectory()) {
      doGetPluginLocations(plugins, additionalPlugins);
    }

    return plugins;
  }

  /**
   * Jar files are appended first, then exploded plugin directories. Here ".jar" is matched with
   * case, unlike isPlugin.
   */
  private void doGetPluginLocations(List<File> plugins, File pluginsDirectory) {
    OlapLoggers.PLUGINS.info("[plugins] Directory (production) : [" + pluginsDirectory.getAbsolutePath() + "]");

    List<File> jarFiles = listAllFiles(pluginsDirectory, pathName -> pathName.getName().endsWith(".jar"));
    for (File jarFile : jarFiles) {
      plugins.add(jarFile);
    }

    // exploded plugins : the location is the directory holding META-INF/plugin.xml
    List<File> explodedFiles = listAllFiles(pluginsDirectory, pathName -> pathName.getName().endsWith("plugin.xml") && pathName.getParent().endsWith("META-INF"));
    for (File explodedFile : explodedFiles) {
      // The descriptor's grandparent becomes the location. For example,
      // dir/foo/META-INF/plugin.xml yields dir/foo, which isPlugin then tests as a directory.
      plugins.add(explodedFile.getParentFile().getParentFile());
    }
  }

  /**
   * The path predicate accepts every entry, so the walk descends into all subdirectories. Only
   * regular files that pass the filter are kept, in the order the virtual file system visits them.
   * An IOException is rethrown as an unchecked RuntimeException.
   */
  public List<File> listAllFiles(File where, FileFilter filter) {
    try {
      List<File> allFiles = new ArrayList<>();
      vfs.forEachFileRecursive(where, path -> true, vPath -> {
        File file = vPath.path.toFile();
        if (file.isFile() && filter.accept(file)) {
          allFiles.add(file);
        }
      });

      return allFiles;
    } catch (IOException ex) {
      throw new RuntimeException("could not retrieve the plugins", ex);
    }
  }

  /**
   * Locations are paths relative to the engine's plugins directory and are not checked for
   * existence here. The runner check picks between versioned jar build outputs and exploded
   * resource directories; the latter have no ".jar" suffix, so isPlugin looks for
   * META-INF/plugin.xml inside them.
   */
  private List<File> doGetPluginLocationsForIDEA() {
    File pluginsDirectory = olapEngine.getPluginsDirectory();
    boolean intelliJ = OlapRuntime.isRunningWithIntelliJ();

    OlapLoggers.PLUGINS.info("[plugins] directory (runner:"+(intelliJ ? "IntelliJ" : "Gradle")+") [" + pluginsDirectory.getAbsolutePath() + "]");
    List<File> plugins = new ArrayList<>();
    if (!intelliJ) {
      // The version string is added to every jar file name, so these paths match only build
      // outputs that carry the same suffix.
      String version = CdVersion.MISSING.asString();
      List<String> pluginNames = Arrays.asList(
          "plugins/ic3-plugin-excel/build/libs/ic3-plugin-excel-" + version + ".jar",
          "plugins/ic3-plugin-google-api/build/libs/ic3-plugin-google-api-" + version + ".jar",
          "plugins/ic3-plugin-mongodb/build/libs/ic3-plugin-mongodb-" + version + ".jar",
          "plugins/ic3-plugin-olap/build/libs/ic3-plugin-olap-" + version + ".jar",
          "plugins/customers/ic3-plugin-samplecorp/build/libs/ic3-plugin-samplecorp-" + version + ".jar",
          "plugins/shopify/build/libs/ic3-plugin-shopify-" + version + ".jar"
      );

      for (String pluginName : pluginNames) {
        plugins.add(new File(pluginsDirectory, pluginName));
      }
    } else {
      List<String> pluginNames = Arrays.asList(
          "plugins/ic3-plugin-excel/out/production/resources",
          "plugins/ic3-plugin-math-plus/out/production/resources",
          "plugins/ic3-plugin-google-api/out/production/resources",
          "plugins/ic3-plugin-mongodb/out/production/resources",
          "plugins/ic3-plugin-olap/out/production/resources",
          "plugins/customers/ic3-plugin-samplecorp/out/production/resources",
          "plugins/shopify/out/production/resources"
      );

      for (String pluginName : pluginNames) {
        plugins.add(new File(pluginsDirectory, pluginName));
      }
    }

    return plugins;
  }

  private List<File> doGetPluginLocationsForCI() {
    // The working directory comes from the icCube.ci.wd system property and falls back to a fixed
    // default. The three jar paths are resolved against it.
    File pluginsDirectory = new File(CdSystemUtils.getStringProperty("icCube.ci.wd", "/tmp"));
    OlapLoggers.PLUGINS.info("[plugins] Directory (idea) : [" + pluginsDirectory.getAbsolutePath() + "]");

    List<String> pluginNames = Arrays.asList(
        "modules/plugins/iccubeplugin/production/jars/iccube-plugin.jar",
        "modules/plugins/exceldatasource/production/jars/iccube-plugin-exceldatasource.jar",
        "modules/plugins/renjin/production/jars/iccube-plugin-renjin.jar"
    );

    List<File> plugins = new ArrayList<>();
    for (String pluginName : pluginNames) {
      plugins.add(new File(pluginsDirectory, pluginName));
    }

    return plugins;
  }

  /**
   * The request's client UUID tags every clear and error report made during a load.
   */
  private String getRequestUuid() {
    return olapEngineRequestContext.getRequestClientUUID();
  }
}
