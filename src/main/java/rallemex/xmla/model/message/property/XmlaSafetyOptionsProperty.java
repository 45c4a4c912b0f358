/*
 * Pairs the fixed name SafetyOptions with an XmlaSafetyOptions value and hands both to the
 * XmlaProperty constructor, so the generic value type is XmlaSafetyOptions.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaSafetyOptions;

public class XmlaSafetyOptionsProperty extends XmlaProperty<XmlaSafetyOptions> {
    public static final String NAME = "SafetyOptions";

    public XmlaSafetyOptionsProperty(XmlaSafetyOptions value) {
        super(NAME, value);
    }
}
