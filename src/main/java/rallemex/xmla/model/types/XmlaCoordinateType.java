package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The numbers run from 1 to 6 with no gaps. The XML value and the position must stay equal.
 */
@XmlType
@XmlEnum(Integer.class)
public enum XmlaCoordinateType implements CdAbstractEnum {

    /**
     * The coordinate directly identifies the cube.
     */
    @XmlEnumValue("1") MDACTION_COORDINATE_CUBE(1),

    /**
     * The coordinate identifies a Dimension.
     */
    @XmlEnumValue("2") MDACTION_COORDINATE_DIMENSION(2),

    /**
     * The coordinate identifies a Level.
     */
    @XmlEnumValue("3") MDACTION_COORDINATE_LEVEL(3),

    /**
     * The coordinate identifies a Member.
     */
    @XmlEnumValue("4") MDACTION_COORDINATE_MEMBER(4),

    /**
     * The coordinate identifies a Set.
     */
    @XmlEnumValue("5") MDACTION_COORDINATE_SET(5),

    /**
     * The coordinate identifies a cell.
     */
    @XmlEnumValue("6") MDACTION_COORDINATE_CELL(6);

    private final int position;

    XmlaCoordinateType(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
