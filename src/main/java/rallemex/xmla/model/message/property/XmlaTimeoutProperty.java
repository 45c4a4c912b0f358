/*
 * Pairs the fixed name Timeout with an int that autoboxes to Integer, so this constructor cannot
 * receive null.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;

public class XmlaTimeoutProperty extends XmlaProperty<Integer> {
    public static final String NAME = "Timeout";

    public XmlaTimeoutProperty(int value) {
        super(NAME, value);
    }
}
