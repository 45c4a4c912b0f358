package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Positions 4 and 5 are not the same kind of gap. 4 is not used at all, and 5 starts the run of
 * reserved or specific types.
 */
@XmlType
@XmlEnum(Integer.class)
public enum XmlaDimensionType implements CdAbstractEnum {

    /**
     * The type of the dimension is unknown.
     * */
    @XmlEnumValue("0") MD_DIMTYPE_UNKNOWN(0),

    /**
     * The elements of the dimension represent time periods.
     */
    @XmlEnumValue("1") MD_DIMTYPE_TIME(1),

    /**
     * The elements of the dimension represent measures.
     */
    @XmlEnumValue("2") MD_DIMTYPE_MEASURE(2),

    /**
     * The dimension is a standard dimension, and contains no dimension specific metadata.
     */
    @XmlEnumValue("3") MD_DIMTYPE_OTHER(3),

    /**
     * The quantitative dimension type is reserved and must not be used.
     */
    @XmlEnumValue("5") MD_DIMTYPE_QUANTITATIVE(5),

    /**
     * The accounts dimension type is reserved and must not be used.
     */
    @XmlEnumValue("6") MD_DIMTYPE_ACCOUNTS(6),

    /**
     * The members of the dimension represent customers.
     */
    @XmlEnumValue("7") MD_DIMTYPE_CUSTOMERS(7),

    /**
     * The members of the dimension represent products.
     */
    @XmlEnumValue("8") MD_DIMTYPE_PRODUCTS(8),

    /**
     * The scenario dimension type is reserved and must not be used.
     */
    @XmlEnumValue("9") MD_DIMTYPE_SCENARIO(9),

    /**
     * The some utility dimension.
     */
    @XmlEnumValue("10") MD_DIMTYPE_UTILIY(10),

    /**
     * The dimension represents a currency.
     */
    @XmlEnumValue("11") MD_DIMTYPE_CURRENCY(11),

    /**
     * The rates dimension type is reserved and must not be used.
     */
    @XmlEnumValue("12") MD_DIMTYPE_RATES(12),

    /**
     * The channel dimension type is reserved and must not be used.
     */
    @XmlEnumValue("13") MD_DIMTYPE_CHANNEL(13),

    /**
     * The promotion dimension type is reserved and must not be used.
     */
    @XmlEnumValue("14") MD_DIMTYPE_PROMOTION(14),

    /**
     * The organizations dimension type is reserved and must not be used.
     */
    @XmlEnumValue("15") MD_DIMTYPE_ORGANIZATION(15),

    /**
     * The bill of materials (BOM) dimension type is reserved and must not be used.
     */
    @XmlEnumValue("16") MD_DIMTYPE_BILL_OF_MATERIALS(16),

    /**
     * The geography dimension type is reserved and must not be used.
     */
    @XmlEnumValue("17") MD_DIMTYPE_GEOGRAPHY(17);

    /**
     * The XML value and the position are the same integer for every constant.
     */
    private final int position;

    XmlaDimensionType(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
