/*
 * JAXB root element HChapterElement holding two strings, Name and Type, each written as a child
 * element in the rowset namespace and set only through the two-argument constructor.
 */
package rallemex.xmla.model.types;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "HChapterElement")
public class XmlaHChapterElement {

    @XmlElement(name = "Name", namespace = "urn:schemas-microsoft-com:xml-analysis:rowset")
    private String name;

    @XmlElement(name = "Type", namespace = "urn:schemas-microsoft-com:xml-analysis:rowset")
    private String type;

    /**
     * The no-argument constructor lets JAXB create the object before it fills the fields on
     * unmarshal.
     */
    public XmlaHChapterElement() {
    }

    public XmlaHChapterElement(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
