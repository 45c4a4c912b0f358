/*
 * Four JAXB-mapped constants for how fact rows are aggregated; no behaviour is attached.
 */
package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapFactRowAggregationType {

    ADD_ROW,
    ADD_ROW_CLEAR_ON_INCR_LOAD,
    SUM_ON_CELL,
    UPDATE_ON_CELL;
}
