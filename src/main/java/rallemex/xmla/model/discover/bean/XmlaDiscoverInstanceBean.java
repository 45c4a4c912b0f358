/*
 * Maps one DISCOVER_INSTANCES row. The only constructor is private and nothing here assigns the
 * fields, so values reach them only through JAXB field binding when the row is unmarshalled.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverInstance;
import rallemex.xmla.model.types.XmlaInstanceState;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "row")
public class XmlaDiscoverInstanceBean implements IXmlaDiscoverInstance {
    @XmlElement(name = "INSTANCE_NAME")
    private String instanceName;
    /**
     * The value is 0 if the element was absent.
     */
    @XmlElement(name = "INSTANCE_PORT_NUMBER")
    private int instancePortNumber;
    @XmlElement(name = "INSTANCE_STATE")
    private XmlaInstanceState instanceState;

    private XmlaDiscoverInstanceBean() {

    }

    @Override
    public String getInstanceName() {
        return this.instanceName;
    }

    @Override
    public int getInstancePortNumber() {
        return this.instancePortNumber;
    }

    @Override
    public XmlaInstanceState getInstanceState() {
        return this.instanceState;
    }

}
