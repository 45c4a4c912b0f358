/*
 * Pairs the fixed name DbpropMsmdFlattened2 with a Boolean value, passed unchanged to the
 * XmlaProperty constructor; the boxed parameter type admits null.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;

public class XmlaDbpropMsmdFlattened2Property extends XmlaProperty<Boolean> {
    public static final String NAME = "DbpropMsmdFlattened2";

    public XmlaDbpropMsmdFlattened2Property(Boolean value) {
        super(NAME, value);
    }
}
