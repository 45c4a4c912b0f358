/*
 * Declares the scheduling policies that JAXB reads and writes by constant name.
 */
package rallemex.iccube.builder.executor.common;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapBuilderSchedulingPolicy {
    NONE,
    POST_ORDER,
}
