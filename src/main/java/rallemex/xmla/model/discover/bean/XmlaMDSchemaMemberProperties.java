/*
 * Pairs a list of member property definitions with a list of property values, as stored in
 * XmlaMDSchemaMemberBean. Both lists are kept and returned exactly as passed in, and the class
 * does not check that their sizes match.
 */
package rallemex.xmla.model.discover.bean;

import java.util.List;

public class XmlaMDSchemaMemberProperties {

    private final List<XmlaMDSchemaMemberProperty> properties;

    private final List<XmlaMDSchemaMemberPropertyValue> values;

    public XmlaMDSchemaMemberProperties(List<XmlaMDSchemaMemberProperty> properties, List<XmlaMDSchemaMemberPropertyValue> values) {
        this.properties = properties;
        this.values = values;
    }

    public List<XmlaMDSchemaMemberProperty> getProperties() {
        return properties;
    }

    public List<XmlaMDSchemaMemberPropertyValue> getValues() {
        return values;
    }
}
