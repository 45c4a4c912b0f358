/*
 * Collects the results of one plugin scan: plugin locations, container names by location, loaded
 * plugins, dependency locations and errors per location. clear() starts a new scan and tags it
 * with a server request id. The add methods then fill the collections, and the lookups search
 * them.
 */
package rallemex.iccube.olap.component.plugins;

import rallemex.common.exception.CdError;
import rallemex.iccube.configuration.component.plugins.OlapConfPluginContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapEngineAllPluginsInfo {

    private final File pluginsDirectory;
    private final List<File> allPluginLocations = new ArrayList<>();
    private final Map<String, File> allPluginContainers = new HashMap<>();
    private final List<OlapEnginePluginInfo> allPlugins = new ArrayList<>();
    private final List<File> allPluginDependencies = new ArrayList<>();
    private final Map<File, List<CdError>> allErrors = new HashMap<>();
    /**
     * Set only by clear(), so it stays null until the first scan starts.
     */
    private String serverRequestUuid;

    public OlapEngineAllPluginsInfo(File pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
    }

    /**
     * Empties every collection before the id is replaced. Results from an earlier scan never mix
     * with the new one.
     */
    public void clear(String uuid) {
        allPluginLocations.clear();
        allPluginContainers.clear();
        allPlugins.clear();
        allPluginDependencies.clear();
        allErrors.clear();
        serverRequestUuid = uuid;
    }

    public File getPluginsDirectory() {
        return pluginsDirectory;
    }

    public String getServerRequestUuid() {
        return serverRequestUuid;
    }

    public void addAllPluginsLocations(List<File> pluginLocations) {
        allPluginLocations.addAll(pluginLocations);
    }

    /**
     * Only the name-to-location mapping is kept; the container argument is not stored. A second
     * call with the same name replaces the earlier location.
     */
    public void allPluginContainer(String name, File pluginLocation, OlapConfPluginContainer pluginContainer) {
        allPluginContainers.put(name, pluginLocation);
    }

    public void addPluginDependency(File pluginLocation) {
        allPluginDependencies.add(pluginLocation);
    }

    /**
     * Errors accumulate per location across calls until clear(). Two calls with two errors each
     * leave four errors under that location.
     */
    public void addPluginLocationErrors(File pluginLocation, List<? extends CdError> errors) {
        List<CdError> pluginErrors = allErrors.get(pluginLocation);
        if (pluginErrors == null) {
            pluginErrors = new ArrayList<>();
            allErrors.put(pluginLocation, pluginErrors);
        }
        pluginErrors.addAll(errors);
    }

    public void addPlugin(OlapEnginePluginInfo plugin) {
        allPlugins.add(plugin);
    }

    /**
     * Returns the internal list itself, so callers see later additions and clear().
     * getAllPluginLocations does the same.
     */
    public List<OlapEnginePluginInfo> getAllPlugins() {
        return allPlugins;
    }

    public List<File> getAllPluginLocations() {
        return allPluginLocations;
    }

    /**
     * Linear reverse lookup over the name map. If several names share one location, the one
     * returned depends on HashMap iteration order. Returns null when no name maps to the location.
     */
    @Nullable
    public String getPluginName(File location) {
        for (Map.Entry<String, File> entry : allPluginContainers.entrySet()) {
            if (entry.getValue().equals(location)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns an empty immutable list, never null, for a location with no recorded errors.
     */
    public List<CdError> getErrors(File location) {
        List<CdError> errors = allErrors.get(location);
        return errors != null ? errors : Collections.emptyList();
    }

    public boolean hasErrors(File location) {
        List<CdError> errors = getErrors(location);
        return errors != null && !errors.isEmpty();
    }

    /**
     * Returns the first plugin whose name is equal, in the order of addPlugin calls, or null if
     * none matches.
     */
    @Nullable
    public OlapEnginePluginInfo lookupPlugin(String pluginName) {
        for (OlapEnginePluginInfo plugin : allPlugins) {
            if (plugin.getName().equals(pluginName)) {
                return plugin;
            }
        }
        return null;
    }
}
