/*
 * Describes the caching policy service as a class name plus an optional list of name/value
 * parameters bound from XML. validate rejects a missing or blank class name and rewrites each
 * parameter value through CdConfigurationUtils.substVars. createServiceConfiguration then exposes
 * those parameters to the policy through the IOlapServiceConfiguration interface.
 */
package rallemex.iccube.configuration.component;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "cachingPolicy")
public class OlapEngineResultCachePolicyConfiguration {

    @XmlType(name = "paramType", namespace = "icCubeResultCache")
    @XmlRootElement(name = "param")
    public static class Param {

        @XmlElement(name = "name", required = true)
        private String name;

        @XmlElement(name = "value", required = true)
        private String value;

        public Param() {
            //JAXB
        }

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

    }

    @XmlElement(name = "classname", required = true)
    private String clazz;

    @XmlElement(name = "param", required = false)
    private List<Param> params;

    public OlapEngineResultCachePolicyConfiguration() {
        // JAXB
    }

    public OlapEngineResultCachePolicyConfiguration(String clazz, @Nullable List<Param> params) {
        this.clazz = clazz;
        this.params = params;
    }

    public void validate() throws OlapConfigurationException {
        // A name made only of whitespace counts as missing, since getClazz hands out the trimmed
        // form.
        if (clazz == null || clazz.trim().isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    "Result cache caching policy service : classname");
        }
        if (params != null) {
            for (Param param : params) {
                // The result replaces the stored value, so later reads through the service
                // configuration see the substituted text.
                param.value = CdConfigurationUtils.substVars(param.value);
            }
        }
    }

    public String getClazz() {
        return clazz.trim();
    }

    public List<Param> getParams() {
        // Returns the bound list itself when present, or an immutable empty list when no param
        // element was given.
        return params == null ? Collections.<Param>emptyList() : params;
    }

    public IOlapServiceConfiguration createServiceConfiguration() {

        // The view calls getParams on every query, so it reflects the list as it stands at that
        // moment rather than a copy taken here.
        return new IOlapServiceConfiguration() {

            @Override
            public List<String> getConfigurationProperties() {
                List<String> names = new ArrayList<>();
                for (Param param : getParams()) {
                    // Entries with a null name are still listed, as null.
                    names.add(param.getName());
                }
                return names;
            }

            @Override
            public @Nullable String getConfigurationProperty(String name) {
                for (Param param : getParams()) {
                    // Lookup is linear and the first matching entry wins. With two params named
                    // size, the earlier value is returned; null means no match.
                    if (param.name != null && param.name.equals(name)) {
                        return param.value;
                    }
                }
                return null;
            }
        };
    }

}
