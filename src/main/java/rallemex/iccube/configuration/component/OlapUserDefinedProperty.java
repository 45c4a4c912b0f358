package rallemex.iccube.configuration.component;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * One <code>&lt;property&gt;</code> of the user-defined properties: a name and its value.
 */
@XmlRootElement(name = "property")
public class OlapUserDefinedProperty {

    @XmlElement(name = "name", required = true)
    private String name;

    @XmlElement(name = "value", required = true)
    private String value;

    /**
     * Public no-arg constructor needed by JAXB; name and value stay null until the elements are
     * read.
     */
    public OlapUserDefinedProperty() {
        // JAXB
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
