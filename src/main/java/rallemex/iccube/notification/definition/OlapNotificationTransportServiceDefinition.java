/*
 * Describes one transport service: its id, its service-class and a list of name/value params.
 * validate should run before the params are used, because it rejects a blank id or service-class
 * and replaces each param value with the result of CdConfigurationUtils.substVars. Lookups by name
 * scan the params in document order and return the first match.
 */
package rallemex.iccube.notification.definition;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "transportService")
public class OlapNotificationTransportServiceDefinition {
    @XmlElement(name = "id", required = true)
    private String id;

    @XmlElement(name = "service-class", required = true)
    private String serviceClass;

    @XmlElement(name = "param", required = false)
    private List<Param> params;

    /**
     * The distinct XmlType name and namespace keep this Param apart from the Param of
     * OlapNotificationTransporterDefinition, which uses the same type name paramType.
     */
    @XmlType(name = "paramType", namespace = "transportService")
    @XmlRootElement(name = "param")
    public static class Param {
        @XmlElement(name = "name", required = true)
        private String name;

        @XmlElement(name = "value", required = true)
        private String value;

        public Param() {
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

    /**
     * Checks id before service-class and throws COMPONENT_IS_MISSING naming the first missing
     * element. Values are rewritten only after both checks pass. A second call runs substVars
     * again on already substituted values.
     */
    public void validate() throws OlapConfigurationException {
        if (CdStringUtils.isNullOrBlank(id)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "id");
        }

        if (CdStringUtils.isNullOrBlank(serviceClass)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "service-class");
        }

        if (params != null) {
            for (Param param : params) {
                param.value = CdConfigurationUtils.substVars(param.value);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getServiceClass() {
        // Whitespace is trimmed here only; getId returns the id as bound.
        return serviceClass.trim();
    }

    public List<Param> getParams() {
        // Returns the bound list itself, so setParams and in-place changes show through. Without
        // params it returns an immutable empty list.
        return params == null ? Collections.emptyList() : params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /**
     * Keeps param order and duplicates; a param without a name element contributes null.
     */
    public List<String> getConfigurationProperties() {
        List<String> names = new ArrayList<>();
        for (Param param : getParams()) {
            names.add(param.getName());
        }
        return names;
    }

    @Nullable
    public String getConfigurationProperty(String name) {
        for (Param param : getParams()) {
            // Unnamed params are skipped. With duplicate names the first in document order wins,
            // and a param without a value returns null just like a missing name.
            if (param.name != null && param.name.equals(name)) {
                return param.value;
            }
        }
        return null;
    }
}
