/*
 * JAXB-mapped enum of three settings: NONE, DEFAULT and AGGRESSIVE.
 */
package rallemex.iccube.builder.type;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DistinctCountOptimType {
    NONE,
    DEFAULT,
    AGGRESSIVE,
}
