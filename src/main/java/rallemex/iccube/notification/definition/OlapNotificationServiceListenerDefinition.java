/*
 * Binds one listener element: an optional filter plus the transporter definitions, matched by
 * their root element name transporter, that the listener uses.
 */
package rallemex.iccube.notification.definition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "listener")
public class OlapNotificationServiceListenerDefinition {
    @XmlElement(name = "filter", required = false)
    @Nullable
    private OlapNotificationFilterDefinition filter;

    @XmlElementRef(type = OlapNotificationTransporterDefinition.class)
    private List<OlapNotificationTransporterDefinition> transporters;

    @Nullable
    public OlapNotificationFilterDefinition getFilter() {
        return filter;
    }

    public List<OlapNotificationTransporterDefinition> getTransporters() {
        // The field has no initial value, so it stays null when no transporter element was bound.
        // Callers then get an immutable empty list instead of null.
        if (transporters == null) {
            return Collections.emptyList();
        }
        return transporters;
    }
}
