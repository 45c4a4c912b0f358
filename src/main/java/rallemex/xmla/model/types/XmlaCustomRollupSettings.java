/*
 * Custom rollup settings for a level, each tied to an integer that JAXB reads and writes instead
 * of the name, as in "4" for MDLEVELS_SKIPPED_LEVELS. Apart from UNDEFINED at 0, the codes are
 * powers of two, but an enum constant holds one code, so a combined value such as 3 matches no
 * constant here.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaCustomRollupSettings implements CdAbstractEnum {

    /**
     * Undefined.
     */
    @XmlEnumValue("0") UNDEFINED(0),

    /**
     * Custom rollup expressions.
     */
    @XmlEnumValue("1") MDLEVELS_CUSTOM_ROLLUP_EXPRESSION(1),

    /**
     * Custom rollup column.
     */
    @XmlEnumValue("2") MDLEVELS_CUSTOM_ROLLUP_COLUMN(2),

    /**
     * Has skipped levels.
     */
    @XmlEnumValue("4") MDLEVELS_SKIPPED_LEVELS(4),

    /**
     *  Has custom member properties.
     */
    @XmlEnumValue("8") MDLEVELS_CUSTOM_MEMBER_PROPERTIES(8),

    /**
     *  Has unary operator.
     */
    @XmlEnumValue("16") MDLEVELS_UNARY_OPERATOR(16);


    private final int position;

    XmlaCustomRollupSettings(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
