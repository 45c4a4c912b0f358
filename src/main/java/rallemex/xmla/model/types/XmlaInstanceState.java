/*
 * Instance states mapped to XML integers that do not follow declaration order: Started is 4 and
 * Stopped is 1, and 5 and 6 are unused. JAXB and getPosition both go by the stated codes, not by
 * ordinal(), which is 0 for Started.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaInstanceState implements CdAbstractEnum {

    @XmlEnumValue("4") Started(4),
    @XmlEnumValue("1") Stopped(1),
    @XmlEnumValue("2") Starting(2),
    @XmlEnumValue("3") Stopping(3),
    @XmlEnumValue("7") Paused(7);

    private final int position;

    XmlaInstanceState(final int pos) {
        this.position = pos;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
