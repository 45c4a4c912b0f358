/*
 * Property cardinality, bound to XML as strings by the constant names ONE and MANY.
 */
package rallemex.xmla.model.types;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(String.class)
public enum XmlaPropertyCardinality {
	ONE, MANY
}
