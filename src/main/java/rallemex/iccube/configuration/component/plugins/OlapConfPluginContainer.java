/*
 * Models one plugin descriptor: a plugins XML document that names the plugin and lists its
 * function, method, table aggregator, builder and localization entries. It also holds optional
 * initialization and authentication service sections. getLocationReader opens the descriptor at
 * META-INF/plugin.xml inside either a plugin directory or a jar file and decodes it as UTF-8. The
 * list getters turn absent sections into empty lists, so callers can iterate without null checks,
 * while the two single sections stay nullable. The location is not part of the XML and is filled
 * in separately through setLocation.
 */
package rallemex.iccube.configuration.component.plugins;

import rallemex.iccube.configuration.component.plugins.builder.OlapConfBuilderPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfFunctionPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfJavaFunctionsPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfJavaTableAgrregatorPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfOlapFunctionPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfOlapStatFunctionPlugin;
import rallemex.iccube.configuration.component.plugins.intializer.OlapConfAuthenticationServicePlugin;
import rallemex.iccube.configuration.component.plugins.intializer.OlapConfInitializerPlugin;
import rallemex.iccube.configuration.component.plugins.localization.OlapConfLocalizationPlugin;
import rallemex.iccube.configuration.component.plugins.method.OlapConfMethodsPlugin;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "plugins")
public class OlapConfPluginContainer {

    /**
     * Charset name used by both the directory branch and the jar branch of getLocationReader.
     */
    public static final String PLUGIN_CONTAINER_ENCODING = "UTF-8";

    @XmlElement(name = "name")
    private String name;

    /**
     * Element references let each listed plugin subclass appear under its own root element name,
     * and JAXB creates the matching subclass for each entry in this one list.
     */
    @XmlElementRefs({
            @XmlElementRef(type = OlapConfOlapFunctionPlugin.class),
            @XmlElementRef(type = OlapConfOlapStatFunctionPlugin.class),
            @XmlElementRef(type = OlapConfJavaFunctionsPlugin.class),
    })
    private List<OlapConfFunctionPlugin> functions;

    @XmlElementRefs({
            @XmlElementRef(type = OlapConfMethodsPlugin.class)
    })
    private List<OlapConfMethodsPlugin> methods;

    @XmlElementRef(type = OlapConfJavaTableAgrregatorPlugin.class)
    private List<OlapConfJavaTableAgrregatorPlugin> tableAggregator;

    @XmlElement(name = "builder")
    private List<OlapConfBuilderPlugin> builders;

    @XmlElement(name = "localization")
    private List<OlapConfLocalizationPlugin> localizations;

    @XmlElement(name = "initialization")
    private OlapConfInitializerPlugin initialization;

    @XmlElement(name = "authenticationService")
    private OlapConfAuthenticationServicePlugin authenticationService;

    /**
     * Unmarshalling leaves this null; it holds only what setLocation stores.
     */
    @XmlTransient
    private File location;

    public String getName() {
        return name;
    }

    public List<OlapConfFunctionPlugin> getFunctions() {
        // The empty fallback is immutable, so adding to it throws UnsupportedOperationException. A
        // bound list is returned as is, so changes to it reach this object; the same holds for the
        // other list getters.
        return functions == null ? Collections.emptyList() : functions;
    }

    public List<OlapConfJavaTableAgrregatorPlugin> getTableAggregator() {
        return tableAggregator == null ? Collections.emptyList() : tableAggregator;
    }

    public List<OlapConfMethodsPlugin> getMethods() {
        return methods == null ? Collections.emptyList() : methods;
    }

    public List<OlapConfBuilderPlugin> getBuilders() {
        return builders == null ? Collections.emptyList() : builders;
    }

    public List<OlapConfLocalizationPlugin> getLocalizations() {
        return localizations == null ? Collections.emptyList() : localizations;
    }

    public @Nullable OlapConfInitializerPlugin getInitialization() {
        return initialization;
    }

    public @Nullable OlapConfAuthenticationServicePlugin getAuthenticationService() {
        return authenticationService;
    }

    public File getLocation() {
        return location;
    }

    public void setLocation(File location) {
        this.location = location;
    }

    public static Reader getLocationReader(File location) throws IOException {
        // For a directory, the returned reader wraps an open FileInputStream that the caller must
        // close. A missing descriptor raises FileNotFoundException here.
        if (location.isDirectory()) {
            File pluginFile = new File(location, "META-INF/plugin.xml");
            FileInputStream stream = new FileInputStream(pluginFile);
            return new InputStreamReader(stream, PLUGIN_CONTAINER_ENCODING);
        }
        // The JarFile is closed once the descriptor has been read into memory; with no
        // META-INF/plugin.xml entry, getEntry returns null and getInputStream throws.
        try (JarFile pluginJar = new JarFile(location)) {
            InputStream inputStream = pluginJar.getInputStream(pluginJar.getEntry("META-INF/plugin.xml"));
            // The returned reader draws only on the in-memory byte copy, so it stays usable after
            // the try block closes the jar.
            return new InputStreamReader(new ByteArrayInputStream(inputStream.readAllBytes()), PLUGIN_CONTAINER_ENCODING);
        }
    }

}
