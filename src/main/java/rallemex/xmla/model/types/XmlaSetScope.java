/*
 * Set scope codes 1 and 2, bound to XML as integers and returned by getPosition.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaSetScope implements CdAbstractEnum {
	
	@XmlEnumValue("1")
	MDSET_SCOPE_GLOBAL(1),
	@XmlEnumValue("2")
	MDSET_SCOPE_SESSION(2);

	/**
	 * One more than the ordinal, so MDSET_SCOPE_GLOBAL writes as 1 both in XML and through
	 * XmlaTypeConverter.toString.
	 */
	private int position;

	XmlaSetScope(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
