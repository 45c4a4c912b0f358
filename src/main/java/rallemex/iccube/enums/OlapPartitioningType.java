/*
 * Lists the partitioning modes; isPartitioning is true for every mode except NONE.
 */
package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Type of partitioning
 *
 */
@XmlEnum
public enum OlapPartitioningType {
    /**
     * No partitioning
     */
    NONE,

    DATA_TABLE_DEFINED,

    OLAP_LEVEL_DEFINED;

    public boolean isPartitioning() {
        return this != NONE;
    }
}
