/*
 * Enum of two visual total modes that JAXB writes as the integers 1 and 2, each constant carrying
 * that same number as its position.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(value = Integer.class)
public enum XmlaVisualMode implements CdAbstractEnum {
    @XmlEnumValue(value = "1")
    VISUAL_TOTAL(1),
    @XmlEnumValue(value = "2")
    NON_VISUAL_TOTAL(2);

    private final int position;

    XmlaVisualMode(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
