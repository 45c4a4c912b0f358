/*
 * Pairs the fixed name DbpropMsmdMDXCompatibility with an XmlaDbpropMsmdMDXCompatibility value,
 * and both go to the XmlaProperty constructor. The public static NAME lets other code read the
 * name without an instance.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaDbpropMsmdMDXCompatibility;

public class XmlaDbpropMsmdMDXCompatibilityProperty extends XmlaProperty<XmlaDbpropMsmdMDXCompatibility> {
    public static final String NAME = "DbpropMsmdMDXCompatibility";

    public XmlaDbpropMsmdMDXCompatibilityProperty(XmlaDbpropMsmdMDXCompatibility value) {
        super(NAME, value);
    }
}
