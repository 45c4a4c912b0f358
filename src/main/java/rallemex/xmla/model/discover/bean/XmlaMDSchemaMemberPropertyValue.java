/*
 * Holds one member property value as its schema type, its XML string form and a flag marking an
 * MDX null. All three are fixed at construction and are only read afterwards.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;

public class XmlaMDSchemaMemberPropertyValue {

    private final boolean isMdxNull;

    private final CdXmlaSchemaType xmlaType;

    private final String asXmlaString;

    public XmlaMDSchemaMemberPropertyValue(boolean mdxNull, CdXmlaSchemaType xmlaType, String asXmlaString) {
        isMdxNull = mdxNull;
        this.xmlaType = xmlaType;
        this.asXmlaString = asXmlaString;
    }

    public boolean isMdxNull() {
        return isMdxNull;
    }

    public CdXmlaSchemaType getXmlaType() {
        return xmlaType;
    }

    /**
     * Returns the stored string as given; no conversion from xmlaType takes place here, and the
     * string is not cleared when isMdxNull is true.
     */
    public String asString() {
        return asXmlaString;
    }
}
