/*
 * Safety option codes 0 to 3, bound to XML as integers and kept in position for getPosition.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaSafetyOptions implements CdAbstractEnum {
	
	@XmlEnumValue("0")
	DEFAULT(0),
	@XmlEnumValue("1")
	ALLOW_ALL(1),
	@XmlEnumValue("2")
	ALLOW_SAFE(2),
	@XmlEnumValue("3")
	ALLOW_NONE(3);

	/**
	 * Equals the ordinal here because the codes start at 0 and are declared in order.
	 */
	private final int position;

	XmlaSafetyOptions(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
