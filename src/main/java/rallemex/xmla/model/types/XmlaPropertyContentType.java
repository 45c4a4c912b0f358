/*
 * Property content type codes bound to XML as integers through XmlEnumValue, with the same code
 * stored in position and returned by getPosition. The codes rise through the list but leave gaps,
 * so only the first four constants have a position equal to their ordinal. Sixty-five constants in
 * all, ordinals 0 to 64.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(Integer.class)
public enum XmlaPropertyContentType implements CdAbstractEnum {

	@XmlEnumValue("0")
	MD_PROPTYPE_REGULAR(0),
	@XmlEnumValue("1")
	MD_PROPTYPE_ID(1),
	@XmlEnumValue("2")
	MD_PROPTYPE_RELATION_TO_PARENT(2),
	@XmlEnumValue("3")
	MD_PROPTYPE_ROLLUP_OPERATOR(3),
	/**
	 * First gap: the code jumps from 3 to 17, so this constant has ordinal 4 but position and XML
	 * value 17.
	 */
	@XmlEnumValue("17")
	MD_PROPTYPE_ORG_TITLE(17),
	@XmlEnumValue("33")
	MD_PROPTYPE_CAPTION(33),
	@XmlEnumValue("34")
	MD_PROPTYPE_CAPTION_SHORT(34),
	@XmlEnumValue("35")
	MD_PROPTYPE_CAPTION_DESCRIPTION(35),
	@XmlEnumValue("36")
	MD_PROPTYPE_CAPTION_ABREVIATION(36),
	@XmlEnumValue("49")
	MD_PROPTYPE_WEB_URL(49),
	@XmlEnumValue("50")
	MD_PROPTYPE_WEB_HTML(50),
	@XmlEnumValue("51")
	MD_PROPTYPE_WEB_XML_OR_XSL(51),
	@XmlEnumValue("52")
	MD_PROPTYPE_WEB_MAIL_ALIAS(52),
	@XmlEnumValue("65")
	MD_PROPTYPE_ADDRESS(65),
	@XmlEnumValue("66")
	MD_PROPTYPE_ADDRESS_STREET(66),
	@XmlEnumValue("67")
	MD_PROPTYPE_ADDRESS_HOUSE(67),
	@XmlEnumValue("68")
	MD_PROPTYPE_ADDRESS_CITY(68),
	@XmlEnumValue("69")
	MD_PROPTYPE_ADDRESS_STATE_OR_PROVINCE(69),
	@XmlEnumValue("70")
	MD_PROPTYPE_ADDRESS_ZIP(70),
	@XmlEnumValue("71")
	MD_PROPTYPE_ADDRESS_QUARTER(71),
	@XmlEnumValue("72")
	MD_PROPTYPE_ADDRESS_COUNTRY(72),
	@XmlEnumValue("73")
	MD_PROPTYPE_ADDRESS_BUILDING(73),
	@XmlEnumValue("74")
	MD_PROPTYPE_ADDRESS_ROOM(74),
	@XmlEnumValue("75")
	MD_PROPTYPE_ADDRESS_FLOOR(75),
	@XmlEnumValue("76")
	MD_PROPTYPE_ADDRESS_FAX(76),
	@XmlEnumValue("77")
	MD_PROPTYPE_ADDRESS_PHONE(77),
	@XmlEnumValue("97")
	MD_PROPTYPE_GEO_CENTROID_X(97),
	@XmlEnumValue("98")
	MD_PROPTYPE_GEO_CENTROID_Y(98),
	@XmlEnumValue("99")
	MD_PROPTYPE_GEO_CENTROID_Z(99),
	@XmlEnumValue("100")
	MD_PROPTYPE_GEO_BOUNDARY_TOP(100),
	@XmlEnumValue("101")
	MD_PROPTYPE_GEO_BOUNDARY_LEFT(101),
	@XmlEnumValue("102")
	MD_PROPTYPE_GEO_BOUNDARY_BOTTOM(102),
	@XmlEnumValue("103")
	MD_PROPTYPE_GEO_BOUNDARY_RIGHT(103),
	@XmlEnumValue("104")
	MD_PROPTYPE_GEO_BOUNDARY_FRONT(104),
	@XmlEnumValue("105")
	MD_PROPTYPE_GEO_BOUNDARY_REAR(105),
	@XmlEnumValue("106")
	MD_PROPTYPE_GEO_BOUNDARY_POLYGON(106),
	@XmlEnumValue("113")
	MD_PROPTYPE_PHYSICAL_SIZE(113),
	@XmlEnumValue("114")
	MD_PROPTYPE_PHYSICAL_COLOR(114),
	@XmlEnumValue("115")
	MD_PROPTYPE_PHYSICAL_WEIGHT(115),
	@XmlEnumValue("116")
	MD_PROPTYPE_PHYSICAL_HEIGHT(116),
	@XmlEnumValue("117")
	MD_PROPTYPE_PHYSICAL_WIDTH(117),
	@XmlEnumValue("118")
	MD_PROPTYPE_PHYSICAL_DEPTH(118),
	@XmlEnumValue("119")
	MD_PROPTYPE_PHYSICAL_VOLUME(119),
	@XmlEnumValue("120")
	MD_PROPTYPE_PHYSICAL_DENSITY(120),
	/**
	 * Another gap, 120 to 130; removing or reordering a constant shifts the ordinals of every
	 * later constant but leaves their positions and XML values unchanged.
	 */
	@XmlEnumValue("130")
	MD_PROPTYPE_PERSON_FULL_NAME(130),
	@XmlEnumValue("131")
	MD_PROPTYPE_PERSON_FIRST_NAME(131),
	@XmlEnumValue("132")
	MD_PROPTYPE_PERSON_LAST_NAME(132),
	@XmlEnumValue("133")
	MD_PROPTYPE_PERSON_MIDDLE_NAME(133),
	@XmlEnumValue("134")
	MD_PROPTYPE_PERSON_DEMOGRAPHIC(134),
	@XmlEnumValue("135")
	MD_PROPTYPE_PERSON_CONTACT(135),
	@XmlEnumValue("145")
	MD_PROPTYPE_QTY_RANGE_LOW(145),
	@XmlEnumValue("146")
	MD_PROPTYPE_QTY_RANGE_HIGH(146),
	@XmlEnumValue("161")
	MD_PROPTYPE_FORMATTING_COLOR(161),
	@XmlEnumValue("162")
	MD_PROPTYPE_FORMATTING_ORDER(162),
	@XmlEnumValue("163")
	MD_PROPTYPE_FORMATTING_FONT(163),
	@XmlEnumValue("164")
	MD_PROPTYPE_FORMATTING_FONT_EFFECTS(164),
	@XmlEnumValue("165")
	MD_PROPTYPE_FORMATTING_FONT_SIZE(165),
	@XmlEnumValue("166")
	MD_PROPTYPE_FORMATTING_SUB_TOTAL(166),
	@XmlEnumValue("177")
	MD_PROPTYPE_DATE(177),
	@XmlEnumValue("178")
	MD_PROPTYPE_DATE_START(178),
	@XmlEnumValue("179")
	MD_PROPTYPE_DATE_ENDED(179),
	@XmlEnumValue("180")
	MD_PROPTYPE_DATE_CANCELED(180),
	@XmlEnumValue("181")
	MD_PROPTYPE_DATE_MODIFIED(181),
	@XmlEnumValue("182")
	MD_PROPTYPE_DATE_DURATION(182),
	/**
	 * Highest code; a new constant needs both an XmlEnumValue string and a matching constructor
	 * argument.
	 */
	@XmlEnumValue("193")
	MD_PROPTYPE_VERSION(193);

	/**
	 * Must match the string in the constant's XmlEnumValue: XML binding reads and writes that
	 * string, while XmlaTypeConverter.toString writes this number, so a mismatch would make the
	 * two forms disagree.
	 */
	private final int position;

	XmlaPropertyContentType(int position) {
		this.position = position;
	}

	/**
	 * Gives the code XmlaTypeConverter.toString emits under any type other than DBTYPE_WSTR, e.g.
	 * MD_PROPTYPE_VERSION gives "193" although its ordinal is 64.
	 */
	@Override
	public int getPosition() {
		return position;
	}
}
