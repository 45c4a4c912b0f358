/*
 * Represents one DISCOVER_PROPERTIES row. The public constructor turns the property's schema type
 * into its serialized name and stores it as text. The getters return the stored values unchanged,
 * and toString gives just the property name.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.discover.IXmlaDiscoverProperties;
import rallemex.xmla.model.types.XmlaPropertyAccessType;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "row")
public class XmlaDiscoverPropertiesBean implements IXmlaDiscoverProperties {
    @XmlElement(name = "PropertyName")
    private String propertyName;
    @XmlElement(name = "PropertyDescription")
    private String propertyDescription;
    /**
     * Stored as the serializing name string rather than the enum, so what the getter returns is
     * exactly the text written to XML.
     */
    @XmlElement(name = "PropertyType")
    private String propertyType;
    @XmlElement(name = "PropertyAccessType")
    private XmlaPropertyAccessType propertyAccessType;
    @XmlElement(name = "IsRequired")
    private boolean isRequired;
    @XmlElement(name = "Value")
    private String value;

    /**
     * Private no-argument constructor for JAXB. Rows built this way keep null strings and
     * isRequired false.
     */
    private XmlaDiscoverPropertiesBean() {

    }

    public XmlaDiscoverPropertiesBean(String propertyName, String propertyDescription, CdXmlaSchemaType propertyType,
                                      XmlaPropertyAccessType propertyAccessType, boolean required, String value) {
        this.propertyName = propertyName;
        this.propertyDescription = propertyDescription;
        // The type must be non-null, because a null propertyType throws NullPointerException here
        // before any later field is assigned.
        this.propertyType = propertyType.getSerializingName();
        this.propertyAccessType = propertyAccessType;
        this.isRequired = required;
        this.value = value;
    }

    @Override
    public String getPropertyName() {
        return this.propertyName;
    }

    @Override
    public String getPropertyDescription() {
        return this.propertyDescription;
    }

    @Override
    public String getPropertyType() {
        return this.propertyType;
    }

    @Override
    public XmlaPropertyAccessType getPropertyAccessType() {
        return this.propertyAccessType;
    }

    @Override
    public boolean getIsRequired() {
        return this.isRequired;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * Prints only the property name, so two rows with the same name look identical in logs.
     */
    @Override
    public String toString() {
        return this.propertyName;
    }
}
