package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The numbers run from 0 to 3, from most to least regular structure.
 */
@XmlType
@XmlEnum(Integer.class)
public enum XmlaHierarchyStructure implements CdAbstractEnum {

    /**
     * This hierarchy has a fully balanced structure.
     */
    @XmlEnumValue("0") MD_STRUCTURE_FULLYBALANCED(0),

    /**
     * This hierarchy is a ragged, but balanced structure.
     */
    @XmlEnumValue("1") MD_STRUCTURE_RAGGEDBALANCED(1),

    /**
     * This hierarchy is an unbalanced structure.
     */
    @XmlEnumValue("2") MD_STRUCTURE_UNBALANCED(2),

    /**
     * This hierarchy is an unbalanced network structure.
     */
    @XmlEnumValue("3") MD_STRUCTURE_NETWORK(3);


    /**
     * The XML value and the position must be the same number.
     */
    private final int position;

    XmlaHierarchyStructure(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
