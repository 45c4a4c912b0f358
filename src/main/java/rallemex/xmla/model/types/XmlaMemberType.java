/*
 * Member type codes 0 to 4, written to XML as integers through XmlEnumValue and returned as
 * numbers by getPosition.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaMemberType implements CdAbstractEnum {

	@XmlEnumValue("0")
	MDMEMBER_TYPE_UNKNOWN(0),
	@XmlEnumValue("1")
	MDMEMBER_TYPE_REGULAR(1),
	@XmlEnumValue("2")
	MDMEMBER_TYPE_ALL(2),
	@XmlEnumValue("3")
	MDMEMBER_TYPE_MEASURE(3),
	@XmlEnumValue("4")
	MDMEMBER_TYPE_FORMULA(4);

	/**
	 * Each position equals the constant's ordinal here only because the codes start at 0 and are
	 * declared in order.
	 */
	private final int position;

	XmlaMemberType(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
