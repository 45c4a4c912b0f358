/*
 * Member scope codes 1 and 2, bound to XML as integers and returned by getPosition.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaScope implements CdAbstractEnum {
	
	@XmlEnumValue("1")
	MDMEMBER_SCOPE_GLOBAL(1),
	@XmlEnumValue("2")
	MDMEMBER_SCOPE_SESSION(2);

	/**
	 * Codes start at 1, so each position is one more than the constant's ordinal.
	 */
	private int position;

	XmlaScope(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
