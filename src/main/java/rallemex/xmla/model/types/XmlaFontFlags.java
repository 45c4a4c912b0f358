/*
 * Font style flags mapped to the XML integers 0, 1, 2, 4 and 8 through @XmlEnumValue, with
 * getPosition returning the same number. Each style is one bit, but an enum constant holds one
 * value, so bold plus italic (3) has no constant.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaFontFlags implements CdAbstractEnum {

    /**
     * Code 0 stands for no style bit set.
     */
    @XmlEnumValue("0") MDFF_NONE(0),

    /**
     *  Bold face font.
     */
    @XmlEnumValue("1") MDFF_BOLD(1),

    /**
     * Italic font.
     */
    @XmlEnumValue("2") MDFF_ITALIC(2),

    /**
     *  Underlined font.
     */
    @XmlEnumValue("4") MDFF_UNDERLINE(4),

    /**
     * Striked out font.
     */
    @XmlEnumValue("8") MDFF_STRIKEOUT(8);

    private final int position;

    XmlaFontFlags(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
