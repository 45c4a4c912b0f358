/*
 * Holds one loaded plugin's container and the lists of things it registered: functions, module
 * method factories, builder classes, authentication classes and table aggregators. Name and
 * location are read through the container. Each add method appends to its list, and each getter
 * returns the live list.
 */
package rallemex.iccube.olap.component.plugins;

import rallemex.iccube.configuration.component.plugins.OlapConfPluginContainer;
import rallemex.iccube.configuration.component.plugins.function.OlapConfJavaTableAgrregatorPlugin;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.method.OlapModuleMethodCallInstrFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OlapEnginePluginInfo {

    /**
     * Name and location are read from this object on every call rather than copied at
     * construction.
     */
    private final OlapConfPluginContainer container;
    private final List<OlapFunction> registeredFunctions = new ArrayList<>();
    private final List<OlapModuleMethodCallInstrFactory> registeredModuleMethods = new ArrayList<>();
    private final List<Class> registeredBuilderClasses = new ArrayList<>();
    private final List<Class> registeredAuthenticationClasses = new ArrayList<>();
    private final List<OlapConfJavaTableAgrregatorPlugin> registeredTableAggregators = new ArrayList<>();

    public OlapEnginePluginInfo(OlapConfPluginContainer container) {
        this.container = container;
    }

    public OlapConfPluginContainer getContainer() {
        return container;
    }

    public String getName() {
        return container.getName();
    }

    public File getLocation() {
        return container.getLocation();
    }

    /**
     * Appends all the given functions, while the other add methods append a single item.
     * Duplicates are kept.
     */
    public void addRegisteredFunctions(List<OlapFunction> functions) {
        registeredFunctions.addAll(functions);
    }

    /**
     * The list is returned directly, so callers that add to it change this plugin's registrations.
     */
    public List<OlapFunction> getRegisteredFunctions() {
        return registeredFunctions;
    }

    public void addRegisteredModuleMethods(OlapModuleMethodCallInstrFactory methods) {
        registeredModuleMethods.add(methods);
    }

    public List<OlapModuleMethodCallInstrFactory> getRegisteredModuleMethods() {
        return registeredModuleMethods;
    }

    public void addRegisteredBuilderClass(Class clazz) {
        registeredBuilderClasses.add(clazz);
    }

    public List<Class> getRegisteredBuilderClasses() {
        return registeredBuilderClasses;
    }

    public void addRegisteredAuthenticationClass(Class clazz) {
        registeredAuthenticationClasses.add(clazz);
    }

    public void addRegisteredTableAggregators(OlapConfJavaTableAgrregatorPlugin clazz) {
        registeredTableAggregators.add(clazz);
    }

    public List<Class> getRegisteredAuthenticationClasses() {
        return registeredAuthenticationClasses;
    }

    /**
     * Prints just the container name, so plugin lists in messages read as names.
     */
    @Override
    public String toString() {
        return getName();
    }

    public List<OlapConfJavaTableAgrregatorPlugin> getRegisteredTableAggregators() {
        return registeredTableAggregators;
    }
}
