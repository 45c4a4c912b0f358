/*
 * Pairs the fixed name VisualMode with an XmlaVisualMode value and passes both to the XmlaProperty
 * constructor, typing the property by XmlaVisualMode.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaVisualMode;

public class XmlaVisualModeProperty extends XmlaProperty<XmlaVisualMode> {
    public static final String NAME = "VisualMode";

    public XmlaVisualModeProperty(XmlaVisualMode value) {
        super(NAME, value);
    }
}
