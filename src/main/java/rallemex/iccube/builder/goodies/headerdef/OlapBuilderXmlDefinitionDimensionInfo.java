/*
 * Holds a dimension description bound through JAXB: a required name, optional time, default-time
 * and statistical flags, and a member ordering. The flags stay false and the ordering stays NONE
 * when the XML omits them, and the values are only read back through getters.
 */
package rallemex.iccube.builder.goodies.headerdef;

import rallemex.iccube.enums.OlapMemberOrderByType;

import jakarta.xml.bind.annotation.XmlElement;

public final class OlapBuilderXmlDefinitionDimensionInfo {

    @XmlElement(name = "name", required = true)
    private final String name;
    @XmlElement(name = "isTimeDimension", required = false)
    private boolean isTimeDimension = false;
    /**
     * The XML element isDefaultTimeDimension is bound to this field, so the element name and the
     * field name differ.
     */
    @XmlElement(name = "isDefaultTimeDimension", required = false)
    private boolean defaultTimeDimension = false;
    @XmlElement(name = "isStatisticalDimension", required = false)
    private boolean isStatisticalDimension = false;
    @XmlElement(name = "orderMembers", required = false)
    private OlapMemberOrderByType orderMembers = OlapMemberOrderByType.NONE;

    @SuppressWarnings("unused")
    public OlapBuilderXmlDefinitionDimensionInfo() {
        this(null);
    }

    public OlapBuilderXmlDefinitionDimensionInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isTimeDimension() {
        return isTimeDimension;
    }

    public boolean isDefaultTimeDimension() {
        return defaultTimeDimension;
    }

    public boolean isStatisticalDimension() {
        return isStatisticalDimension;
    }

    public OlapMemberOrderByType getOrderMembers() {
        return orderMembers;
    }

}
