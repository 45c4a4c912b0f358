/*
 * Holds a free-form list of named user properties from XML and answers lookups by name, with an
 * integer helper that falls back to a default. validate only records that it has run and checks
 * none of the properties.
 */
package rallemex.iccube.configuration.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.runtime.OlapRuntime;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "userDefinedProperties")
public class OlapUserDefinedProperties {

    @XmlElement(name = "property", required = false)
    private @Nullable List<OlapUserDefinedProperty> properties;

    /**
     * Not bound from XML; set to true by the first validate call and never reset.
     */
    @XmlTransient
    private boolean preValidated;

    public OlapUserDefinedProperties() {
        // JAXB
    }

    public OlapUserDefinedProperties(List<OlapUserDefinedProperty> properties) {
        this.properties = properties;
    }

    public void validate(OlapRuntime runtime) throws OlapConfigurationException {
        if (!preValidated) {
            preValidated = true;
        }
    }

    public List<OlapUserDefinedProperty> getProperties() {
        return properties == null ? Collections.emptyList() : properties;
    }

    /**
     * Linear scan where the first property with a matching name wins. Null is returned when none
     * matches or no property element was bound.
     */
    public @Nullable String getProperty(String name) {
        if (properties != null) {
            for (OlapUserDefinedProperty property : properties) {
                if (name.equals(property.getName())) {
                    return property.getValue();
                }
            }
        }
        return null;
    }

    public int getIntProperty(String name, int defaultValue) {
        String val = getProperty(name);
        // A null or blank value yields defaultValue; any other text goes to Integer.parseInt. So
        // "abc" throws NumberFormatException while "42" returns 42.
        if (CdStringUtils.isNullOrBlank(val)) {
            return defaultValue;
        }
        return Integer.parseInt(val);
    }

}
