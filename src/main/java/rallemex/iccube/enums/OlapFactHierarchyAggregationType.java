/*
 * JAXB-mapped two-valued choice between a member with its ancestors and the member only.
 */
package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapFactHierarchyAggregationType {
    MEMBER_AND_ANCESTORS, MEMBER_ONLY
}
