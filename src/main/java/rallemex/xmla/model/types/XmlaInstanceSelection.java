package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Values from 0 to 4 are hints to the client about how to offer a level for selection. Zero means
 * it should not be offered.
 */
@XmlType
@XmlEnum(Integer.class)
public enum XmlaInstanceSelection implements CdAbstractEnum {

    /**
     * The level of the hierarchy should not be offered to the end user for interactive selection.
     */
    @XmlEnumValue("0") MD_INSTANCE_SELECTION_NONE(0),

    /**
     * The level of the hierarchy should be offered to the end user as a drop-down list for selection.
     * The start of the list can be filtered by typing in a prefix.
     */
    @XmlEnumValue("1") MD_INSTANCE_SELECTION_DROPDOWN(1),

    /**
     * The level of the hierarchy should be offered to the end user as a list box for selection.
     */
    @XmlEnumValue("2") MD_INSTANCE_SELECTION_LIST(2),

    /**
     * The level of the hierarchy should be offered to the end user either as a list box (if the
     * number of instances is sufficiently small) or a filter (if the number of instances is
     * not sufficiently small).
     */
    @XmlEnumValue("3") MD_INSTANCE_SELECTION_FILTEREDLIST(3),

    /**
     * A filter should be offered to the end user for instance selection and the user should be
     * told that he needs to make a selection to complete the choice of members from the hierarchy.
     */
    @XmlEnumValue("4") MD_INSTANCE_SELECTION_MANDATORYFILTER(4);

    private final int position;

    XmlaInstanceSelection(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
