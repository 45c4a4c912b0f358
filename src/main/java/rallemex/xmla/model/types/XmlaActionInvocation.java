package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaActionInvocation implements CdAbstractEnum {

    /**
     * The action is invoked by the user interacting
     * with the client, such as within a cell.
     */
    @XmlEnumValue("1") MDACTION_INVOCATION_INTERACTIVE(1),

    /**
     * The action is invoked when the Dataset is first opened.
     */
    @XmlEnumValue("2") MDACTION_INVOCATION_ON_OPEN(2),

    /**
     * The action is invoked in a batch process. These actions are never invoked interactively.
     */
    @XmlEnumValue("4") MDACTION_INVOCATION_BATCH(4);

    /**
     * These values are powers of two, but each constant holds exactly one of them.
     */
    private final int position;

    XmlaActionInvocation(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
