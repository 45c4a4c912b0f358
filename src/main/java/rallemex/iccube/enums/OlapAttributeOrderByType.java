/*
 * JAXB-mapped choice among three ways to order attributes: none, by name or by key.
 */
package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapAttributeOrderByType {
    NONE,
    BY_NAME,
    BY_KEY;
}
