/*
 * Describes one member property by its name and schema type. At construction it records whether
 * the name can be used as an XML tag name without change.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;

public class XmlaMDSchemaMemberProperty {
    private final String name;

    private final CdXmlaSchemaType type;

    private final boolean valid;

    public XmlaMDSchemaMemberProperty(String name, CdXmlaSchemaType type) {
        this.name = name;
        this.type = type;
        // valid is true only when escapeForTagName returns the name unchanged; any name that
        // escaping rewrites is marked invalid, and the original name is still stored as given.
        String escaped = CdXmlUtils.escapeForTagName(name);
        this.valid = escaped.equals(name);
    }

    public boolean isValid() {
        return valid;
    }

    public String getName() {
        return name;
    }

    public CdXmlaSchemaType getType() {
        return type;
    }
}
