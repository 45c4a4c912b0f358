package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Time levels combine the base bit 4 with one single-bit unit above it. For example months are 128
 * + 4 = 132 and days are 512 + 4 = 516. Hours are 772, which is 768 + 4 and not a single bit.
 * Undefined is 4096 + 4 = 4100.
 */
@XmlType
@XmlEnum(Integer.class)
public enum XmlaLevelType implements CdAbstractEnum {

    /**  default value */
    @XmlEnumValue("0") MDLEVEL_TYPE_REGULAR(0),

    /** level type for "All" member */
    @XmlEnumValue("1") MDLEVEL_TYPE_ALL(1),

    /**  level with members that represent years */
    @XmlEnumValue("20") MDLEVEL_TYPE_TIME_YEARS(20),
    /**  level with members that represent halves */
    @XmlEnumValue("36") MDLEVEL_TYPE_TIME_HALF_YEAR(36),
    /**  level with members that represent quarters */
    @XmlEnumValue("68") MDLEVEL_TYPE_TIME_QUARTERS(68),
    /**  level with members that represent months */
    @XmlEnumValue("132") MDLEVEL_TYPE_TIME_MONTHS(132),
    /**  level with members that represent weeks */
    @XmlEnumValue("260") MDLEVEL_TYPE_TIME_WEEKS(260),
    /**  level with members that represent days */
    @XmlEnumValue("516") MDLEVEL_TYPE_TIME_DAYS(516),
    /**  level with members that represent hours */
    @XmlEnumValue("772") MDLEVEL_TYPE_TIME_HOURS(772),
    /**  level with members that represent minutes */
    @XmlEnumValue("1028") MDLEVEL_TYPE_TIME_MINUTES(1028),
    /**  level with members that represent seconds */
    @XmlEnumValue("2052") MDLEVEL_TYPE_TIME_SECONDS(2052),
    /**  default type of time member */
    @XmlEnumValue("4100") MDLEVEL_TYPE_TIME_UNDEFINED(4100),


    /**  level type describing geography levels ... */
    /**  level with members that represent continents */
    @XmlEnumValue("8193") MDLEVEL_TYPE_GEO_CONTINENT(8193),
    /**  level with members that represent regions */
    @XmlEnumValue("8194") MDLEVEL_TYPE_GEO_REGION(8194),
    /**  level with members that represent countries */
    @XmlEnumValue("8195") MDLEVEL_TYPE_GEO_COUNTRY(8195),
    /**  level with members that represent states */
    @XmlEnumValue("8196") MDLEVEL_TYPE_GEO_STATE_OR_PROVINCE(8196),
    /**  level with members that represent counties */
    @XmlEnumValue("8197") MDLEVEL_TYPE_GEO_COUNTY(8197),
    /**  level with members that represent cities */
    @XmlEnumValue("8198") MDLEVEL_TYPE_GEO_CITY(8198),
    /**  level with members that represent postal codes */
    @XmlEnumValue("8199") MDLEVEL_TYPE_GEO_POSTALCODE(8199),
    /**  level with members that represent geographic points */
    @XmlEnumValue("8200") MDLEVEL_TYPE_GEO_POINT(8200),

    /**  level type describing Organization Structure
     *   level with members that represent organizational units */
    @XmlEnumValue("4113") MDLEVEL_TYPE_ORG_UNIT(4113),

    /**  level type describing Bill of Material
     *   level with members that represent resources */
    @XmlEnumValue("4114") MDLEVEL_TYPE_BOM_RESOURCE(4114),

    /**  MDLEVEL TYPE describing a quantitative
     *   (non shrunk) dimension */
    @XmlEnumValue("4115") MDLEVEL_TYPE_QUANTITATIVE(4115),

    /**  MDLEVEL TYPE describing account management
     *   dimension
     *   level with members that represent accounts */
    @XmlEnumValue("4116") MDLEVEL_TYPE_ACCOUNT(4116),

    /**  MDLEVEL TYPE describing customer management
     *   dimension
     *   level with members that represent customers */
    @XmlEnumValue("4129") MDLEVEL_TYPE_CUSTOMER(4129),

    /**  level with members that represent customer groups */
    @XmlEnumValue("4130") MDLEVEL_TYPE_CUSTOMER_GROUP(4130),

    /**  level with members that represent customer households */
    @XmlEnumValue("4131") MDLEVEL_TYPE_CUSTOMER_HOUSEHOLD(4131),

    /**  MDLEVEL TYPE describing product management
     *   dimension
     *   level with members that represent individual products */
    @XmlEnumValue("4145") MDLEVEL_TYPE_PRODUCT(4145),

    /**  level with members that represent product groups */
    @XmlEnumValue("4146") MDLEVEL_TYPE_PRODUCT_GROUP(4146),

    /**  MDLEVEL TYPE describing scenario management
     *   dimension
     *   level with member that represent scenarios */
    @XmlEnumValue("4117") MDLEVEL_TYPE_SCENARIO(4117),

    /**  MDLEVEL TYPE describing an utility dimension
     *   level with member that represent values */
    @XmlEnumValue("4118") MDLEVEL_TYPE_UTILITY(4118),


    /**  MDLEVEL TYPE describing an people management dimension
     *   level with members that represent people */
    @XmlEnumValue("4161") MDLEVEL_TYPE_PERSON(4161),

    /**  level with members that represent organizations */
    @XmlEnumValue("4162") MDLEVEL_TYPE_COMPANY(4162),

    /**  MDLEVEL TYPE describing currency
     *   level with members that represent currency */
    @XmlEnumValue("4177") MDLEVEL_TYPE_CURRENCY_SOURCE(4177),

    /**  level with members that represent currency types */
    @XmlEnumValue("4178") MDLEVEL_TYPE_CURRENCY_DESTINATION(4178),

    /**  level with members that represent presentation channels */
    @XmlEnumValue("4193") MDLEVEL_TYPE_CHANNEL(4193),

    /**  level with members that represent sales representatives */
    @XmlEnumValue("4194") MDLEVEL_TYPE_REPRESENTATIVE(4194),

    /**  level with members that represent promotions */
    @XmlEnumValue("4209") MDLEVEL_TYPE_PROMOTION(4209);


    private final int position;

    XmlaLevelType(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
