/*
 * Holds the optional filter of a notification listener, bound by JAXB from a filter element with
 * status, type and schema child elements. Each field is null when its element is absent, and the
 * class offers only getters.
 */
package rallemex.iccube.notification.definition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * Field access lets JAXB write the private fields directly, so no setters are needed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "filter")
public class OlapNotificationFilterDefinition {
    @XmlElement(name = "status", required = false)
    @Nullable
    private String status;

    @XmlElement(name = "type", required = false)
    @Nullable
    private String type;

    @XmlElement(name = "schema", required = false)
    @Nullable
    private String schema;

    @Nullable
    public String getStatus() {
        return status;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }
}
