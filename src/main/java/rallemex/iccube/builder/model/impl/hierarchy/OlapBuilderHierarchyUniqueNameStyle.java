/*
 * JAXB binds these two constants to XML using their constant names.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapBuilderHierarchyUniqueNameStyle {
    IncludeDimensionName, ExcludeDimensionName
}
