/*
 * Wraps a caller-chosen name and String value in an XmlaProperty. Unlike its siblings, it has no
 * NAME constant, and the name is supplied per instance.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;

public class XmlaUntypedProperty extends XmlaProperty<String> {
    public XmlaUntypedProperty(
        final String name,
        final String value
    ) {
        super(name, value);
    }
}
