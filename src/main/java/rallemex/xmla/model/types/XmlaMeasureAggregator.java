/*
 * Measure aggregation kinds bound to XML as integers, each constant carrying the same code in its
 * XmlEnumValue and its position field.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaMeasureAggregator implements CdAbstractEnum {
	
	@XmlEnumValue("1")
	MDMEASURE_AGGR_SUM(1),
	@XmlEnumValue("2")
	MDMEASURE_AGGR_COUNT(2),
	@XmlEnumValue("3")
	MDMEASURE_AGGR_MIN(3),
	@XmlEnumValue("4")
	MDMEASURE_AGGR_MAX(4),
	@XmlEnumValue("5")
	MDMEASURE_AGGR_AVG(5),
	@XmlEnumValue("6")
	MDMEASURE_AGGR_VAR(6),
	@XmlEnumValue("7")
	MDMEASURE_AGGR_STD(7),
	/**
	 * The codes jump from 7 to 127, so this constant's ordinal is 7 but its code is 127.
	 */
	@XmlEnumValue("127")
	MDMEASURE_AGGR_CALCULATED(127),
	/**
	 * Declared last, so its ordinal is 8 while its code is 0; use getPosition, not ordinal, to get
	 * the code.
	 */
	@XmlEnumValue("0")
	MDMEASURE_AGGR_UNKNOWN(0);

	private final int position;

	XmlaMeasureAggregator(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
