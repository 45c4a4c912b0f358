/*
 * Binds the notification configuration document, with root element
 * icCubeNotificationConfiguration, into a tree of definitions: an awaitTermination value, the
 * transport service definitions and the listener definitions. parseFromXml is the entry point. It
 * unmarshals a file through CdXmlUtils and then records which file the result came from.
 */
package rallemex.iccube.notification.definition;

import rallemex.common.xml.CdXmlUtils;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "icCubeNotificationConfiguration")
public class OlapNotificationServiceDefinition {
    public static final String XML_FILE_ENCODING = "UTF-8";

    /**
     * Stays -1 when unmarshalling leaves the element unset.
     */
    @XmlElement(name = "awaitTermination", required = true)
    private int awaitTermination = -1;

    /**
     * Matched by the root element name of the referenced class, transportService. Both lists start
     * empty, so a document without such elements leaves an empty list.
     */
    @XmlElementRef(type = OlapNotificationTransportServiceDefinition.class)
    private List<OlapNotificationTransportServiceDefinition> services = new ArrayList<>();

    @XmlElementRef(type = OlapNotificationServiceListenerDefinition.class)
    private List<OlapNotificationServiceListenerDefinition> listeners = new ArrayList<>();

    /**
     * Never read from or written to XML. Set only by parseFromXml, so a definition built any other
     * way reports null.
     */
    @XmlTransient
    @Nullable
    private File xmlFile;

    /**
     * Reads the file as UTF-8 with validation flag true and casts the result to this root type.
     * IOException and JAXBException propagate unchanged.
     */
    public static OlapNotificationServiceDefinition parseFromXml(File file) throws IOException, JAXBException {
        OlapNotificationServiceDefinition definition = (OlapNotificationServiceDefinition) CdXmlUtils.unmarshall(true, XML_FILE_ENCODING, file,
            new Class[]{OlapNotificationServiceDefinition.class});
        // Must be set after unmarshalling, because the field is transient and never filled from
        // the document.
        definition.xmlFile = file;
        return definition;
    }

    @Nullable
    public File getXmlFile() {
        return xmlFile;
    }

    public int getAwaitTermination() {
        return awaitTermination;
    }

    public List<OlapNotificationTransportServiceDefinition> getServices() {
        return services;
    }

    public List<OlapNotificationServiceListenerDefinition> getListeners() {
        return listeners;
    }
}
