/*
 * Pairs the fixed name Format with an XmlaFormat value and passes both to the XmlaProperty
 * constructor, typing the property by XmlaFormat.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaFormat;

public class XmlaFormatProperty extends XmlaProperty<XmlaFormat> {
    public static final String NAME = "Format";

    public XmlaFormatProperty(XmlaFormat value) {
        super(NAME, value);
    }
}
