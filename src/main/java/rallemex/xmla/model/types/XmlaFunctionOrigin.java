/*
 * Function origin mapped to the XML integers 0 (NOT_USED), 1 (MDX_FUNCTION) and 2
 * (USER_DEFINED_FUNCTION). The codes run in sequence rather than as bits, and the constructor
 * stores each one for getPosition.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaFunctionOrigin implements CdAbstractEnum {

    @XmlEnumValue("0") NOT_USED(0),
    @XmlEnumValue("1") MDX_FUNCTION(1),
    @XmlEnumValue("2") USER_DEFINED_FUNCTION(2);


    private final int position;

    XmlaFunctionOrigin(final int pos) {
        this.position = pos;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
