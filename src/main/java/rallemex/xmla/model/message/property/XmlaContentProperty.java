/*
 * Pairs the fixed name Content with an XmlaContent value, handing both to the XmlaProperty
 * constructor so the property carries a typed value.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaContent;

public class XmlaContentProperty extends XmlaProperty<XmlaContent> {
    public static final String NAME = "Content";

    public XmlaContentProperty(XmlaContent value) {
        super(NAME, value);
    }
}
