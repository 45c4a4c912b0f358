/*
 * Describes one transporter used by a listener: its id, a service name and name/value params.
 * validate rejects a blank id or service and replaces each param value with the result of
 * CdConfigurationUtils.substVars. Lookups by name scan the params in document order and return the
 * first match.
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
@XmlRootElement(name = "transporter")
public class OlapNotificationTransporterDefinition {
    @XmlElement(name = "id", required = true)
    private String id;

    @XmlElement(name = "service", required = true)
    private String service;

    @XmlElement(name = "param", required = false)
    private List<Param> params;

    /**
     * The namespace transporter separates this paramType from the one declared in
     * OlapNotificationTransportServiceDefinition.
     */
    @XmlType(name = "paramType", namespace = "transporter")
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
     * Checks id before service and throws COMPONENT_IS_MISSING with the first missing name. Params
     * are substituted only after both checks pass, and calling again substitutes the already
     * substituted values.
     */
    public void validate() throws OlapConfigurationException {
        if (CdStringUtils.isNullOrBlank(id)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "id");
        }

        if (CdStringUtils.isNullOrBlank(service)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "service");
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

    /**
     * Returned untrimmed, unlike getServiceClass in the service definition.
     */
    public String getService() {
        return service;
    }

    public List<Param> getParams() {
        // The bound list itself, or an immutable empty list when no param element was bound.
        return params == null ? Collections.emptyList() : params;
    }

    /**
     * Keeps order and duplicates; a param with no name adds null.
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
            // Unnamed params are skipped and the first duplicate wins. A missing name and a param
            // without value both yield null.
            if (param.name != null && param.name.equals(name)) {
                return param.value;
            }
        }
        return null;
    }
}
