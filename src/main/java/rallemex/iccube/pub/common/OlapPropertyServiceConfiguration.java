package rallemex.iccube.pub.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * Backs the configuration with a java.util.Properties object held by reference, so later changes
 * to that object show through both lookups.
 */
public class OlapPropertyServiceConfiguration extends IOlapServiceConfiguration {
    private final Properties properties;

    public OlapPropertyServiceConfiguration(Properties properties) {
        this.properties = properties;
    }

    /**
     * Builds a new list on each call; propertyNames also walks the Properties defaults chain, so
     * default keys are listed too.
     */
    public List<String> getConfigurationProperties() {
        List<String> names = new ArrayList<String>();
        for (var pNames = properties.propertyNames(); pNames.hasMoreElements();) {
            var pName = pNames.nextElement();
            names.add((String) pName);
        }
        return names;
    }

    /**
     * getProperty returns only String values, so a non-String value reads as absent and the typed
     * getters fall back to their defaults.
     */
    public @Nullable Object getConfigurationProperty(String key) {
        return properties.getProperty(key);
    }

}
