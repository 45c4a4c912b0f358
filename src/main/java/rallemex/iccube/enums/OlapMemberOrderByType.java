package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Type of order by
 *
 */
@XmlEnum
public enum OlapMemberOrderByType {
    /**
     * The members are in no order
     */
    NONE,

    /**
     * The dimension members are ordered by their caption (name)
     */
    BY_NAME,

    /**
     * The dimension members are ordered by their key
     */
    BY_KEY,

    /**
     * The dimension members are ordered using other columns from the related data table
     */
    BY_COLUMN
}
