/*
 * Two-valued subquery property, ZERO and ONE, read from and written to XML as the integers 0 and 1
 * through @XmlEnumValue; getPosition returns the same number.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaDbpropMsmdSubQueries implements CdAbstractEnum {

    @XmlEnumValue("0") ZERO(0),
    @XmlEnumValue("1") ONE(1);

    private final int position;

    XmlaDbpropMsmdSubQueries(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
