/*
 * Single-constant enum for dimension uniqueness: MDDIMENSIONS_MEMBER_KEY_UNIQUE maps to the XML
 * integer 1 and getPosition returns 1, so 1 is the only value this type can carry.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaDimensionUniqueSettings implements CdAbstractEnum {

    /**
     * Member keys are unique across levels.
     */
    @XmlEnumValue("1") MDDIMENSIONS_MEMBER_KEY_UNIQUE(1);

    private final int position;

    XmlaDimensionUniqueSettings(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
