/*
 * Binds the fixed property name Catalog to a caller-supplied String value through the XmlaProperty
 * constructor.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;

public class XmlaCatalogProperty extends XmlaProperty<String> {
    public static final String NAME = "Catalog";

    public XmlaCatalogProperty(String value) {
        super(NAME, value);
    }
}
