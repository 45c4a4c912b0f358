/*
 * KPI scope, read and written in XML as the integer 1 for MDKPI_SCOPE_GLOBAL and 2 for
 * MDKPI_SCOPE_SESSION. The constructor keeps each code so that getPosition can hand it to callers
 * that work with CdAbstractEnum.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaKPIScope implements CdAbstractEnum {

    /**
     * This is a Global KPI and can be shared by all connections.
     */
    @XmlEnumValue("1") MDKPI_SCOPE_GLOBAL(1),
    @XmlEnumValue("2") MDKPI_SCOPE_SESSION(2);

    private int position;

    XmlaKPIScope(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
