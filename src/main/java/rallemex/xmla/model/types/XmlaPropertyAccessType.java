/*
 * Property access modes, bound to XML as strings by their constant names.
 */
package rallemex.xmla.model.types;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(String.class)
public enum XmlaPropertyAccessType {
	Read, Write, ReadWrite
}
