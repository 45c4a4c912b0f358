/*
 * JAXB-mapped enum of two strategies, where only FIRST ignores case and FIRST is the default.
 */
package rallemex.iccube.builder.type;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum MembersUpperLowerStrategyType {
    PASSTHROUGH,
    FIRST;


    public boolean ignoreCase() {
        return this == FIRST;
    }

    public static MembersUpperLowerStrategyType getDefault() {
        return FIRST;
    }
}
