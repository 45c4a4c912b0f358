/*
 * Two cube types, CUBE and DIMENSION, each holding an int code that getPosition returns. With a
 * plain @XmlEnum and no @XmlEnumValue, JAXB maps them by constant name, not by code.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum
public enum XmlaCubeType implements CdAbstractEnum {

    /**
     *  cube is a cube
     */
    CUBE(1),

    /**
     *  cube is a dimension
     */
    DIMENSION(2);

    private final int position;

    XmlaCubeType(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
