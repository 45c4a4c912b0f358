/*
 * Set resolution codes 1 and 2, bound to XML as integers and returned by getPosition.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaSetEvaluationContext implements CdAbstractEnum {
	
	@XmlEnumValue("1")
	MDSET_RESOLUTION_STATIC(1),
	@XmlEnumValue("2")
	MDSET_RESOLUTION_DYNAMIC(2);

	/**
	 * Codes start at 1, so MDSET_RESOLUTION_DYNAMIC has ordinal 1 but position and XML value 2.
	 */
	private int position;

	XmlaSetEvaluationContext(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
