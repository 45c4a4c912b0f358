/*
 * Maps one DISCOVER_LITERALS row. No constructor is declared, so the implicit public one leaves
 * the strings null and both int columns 0. Nothing here assigns the fields, so values come in only
 * through JAXB field binding.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverLiteral;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "row")
public class XmlaDiscoverLiteralBean implements IXmlaDiscoverLiteral {
    @XmlElement(name = "LiteralName")
    private String literalName;
    @XmlElement(name = "LiteralValue")
    private String literalValue;
    @XmlElement(name = "LiteralInvalidChars")
    private String literalInvalidChars;
    @XmlElement(name = "LiteralInvalidStartingChars")
    private String literalInvalidStartingChars;
    /**
     * As a primitive, this is always serialized and reads 0 when no element set it.
     */
    @XmlElement(name = "LiteralMaxLength")
    private int literalMaxLength;
    @XmlElement(name = "LiteralNameEnumValue")
    private int literalNameEnumValue;

    @Override
    public String getLiteralName() {
        return this.literalName;
    }

    @Override
    public String getLiteralValue() {
        return this.literalValue;
    }

    @Override
    public String getLiteralInvalidChars() {
        return this.literalInvalidChars;
    }

    @Override
    public String getLiteralInvalidStartingChars() {
        return this.literalInvalidStartingChars;
    }

    @Override
    public int getLiteralMaxLength() {
        return this.literalMaxLength;
    }

    @Override
    public int getLiteralNameEnumValue() {
        return this.literalNameEnumValue;
    }
}
