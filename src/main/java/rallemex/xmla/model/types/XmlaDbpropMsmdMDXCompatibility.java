package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Values of the MDX Compatibility property: how placeholder members of ragged hierarchies are
 * shown. 0 is the same as 1 (placeholder members are shown); 2 hides them.
 */
@XmlType
@XmlEnum(Integer.class)
public enum XmlaDbpropMsmdMDXCompatibility implements CdAbstractEnum {

    /**
     * JAXB reads and writes the XmlEnumValue text, while a PropertyList writes getPosition. The
     * two must keep the same number for each constant.
     */
    @XmlEnumValue("0") ZERO(0),
    @XmlEnumValue("1") ONE(1),
    @XmlEnumValue("2") TWO(2);

    private final int position;

    XmlaDbpropMsmdMDXCompatibility(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
