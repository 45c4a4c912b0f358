/*
 * Abstract key/value source for service settings. Subclasses supply the property names and the raw
 * values, and the typed getters build on that raw lookup. Each typed getter returns its default
 * when a key is missing and throws OlapConfigurationException with PROPERTY_TYPE_ERROR when a
 * value cannot be converted. The empty() factory returns an instance with no properties, so every
 * typed getter on it yields its default.
 */
package rallemex.iccube.pub.common;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class IOlapServiceConfiguration {
    public static final String TMP_DIRECTORY = "ic3tmpDirectory";
    public static final String USERS_DIRECTORY = "ic3usersDirectory";
    public static final String ROLE_DEFINITIONS = "ic3roleDefinitions";
    public static final String ROLE_PERMISSIONS = "ic3rolePermissions";
    public static final String OLAP_ENGINE_APP_CONTEXT = "olapEngineAppContext";

    /**
     * Anonymous subclass with no keys: the one-argument string getter returns null and every
     * getter taking a default returns that default.
     */
    public static IOlapServiceConfiguration empty() {
        var configuration = new IOlapServiceConfiguration() {

            public List<String> getConfigurationProperties() {
                return Collections.emptyList();
            }

            public @Nullable Object getConfigurationProperty(String key) {
                return null;
            }
        };

        return configuration;
    }

    public abstract List<String> getConfigurationProperties();

    public abstract @Nullable Object getConfigurationProperty(String key);

    /**
     * Any non-null value is turned into text through toString, so an Integer 5 comes back as "5".
     */
    public @Nullable String getConfigurationStringProperty(String key) {
        Object prop = getConfigurationProperty(key);
        if (prop == null) {
            return null;
        }
        return prop.toString();
    }

    public String getConfigurationStringProperty(String key, String defaultValue) {
        Object prop = getConfigurationProperty(key);

        if (prop == null) {
            return defaultValue;
        }

        return prop.toString();
    }

    /**
     * Only String values are parsed, so "42" gives 42. An Integer object 42 is not a String and
     * falls through to the throw, and "abc" or " 42" makes parseInt fail; that failure is
     * swallowed and the same type error is thrown.
     */
    public int getConfigurationIntProperty(String key, int defaultValue) throws OlapConfigurationException {
        Object prop = getConfigurationProperty(key);

        if (prop == null) {
            return defaultValue;
        }
        try {
            if (prop instanceof String nv) {
                return Integer.parseInt(nv);
            }
        } catch (NumberFormatException ignored) {
        }

        throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, key, "integer", prop.toString());
    }

    /**
     * A Boolean is returned as is. A String goes through Boolean.valueOf, so "TRUE" gives true
     * while "yes" gives false without an error. Any other type, such as Integer 1, throws the type
     * error.
     */
    public boolean getConfigurationBooleanProperty(String key, boolean defaultValue) throws OlapConfigurationException {
        Object prop = getConfigurationProperty(key);

        if (prop == null) {
            return defaultValue;
        }

        if (prop instanceof Boolean b) {
            return b;
        }

        if (prop instanceof String str) {
            return Boolean.valueOf(str);
        }

        throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, key, "boolean", prop.toString());
    }
}
