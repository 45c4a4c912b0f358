/*
 * Pairs the fixed name MdxMissingMemberMode with an XmlaMdxMissingMemberMode value and passes both
 * to the XmlaProperty constructor. NAME is public static, so it is readable without an instance.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaMdxMissingMemberMode;

public class XmlaMdxMissingMemberModeProperty extends XmlaProperty<XmlaMdxMissingMemberMode> {
    public static final String NAME = "MdxMissingMemberMode";

    public XmlaMdxMissingMemberModeProperty(XmlaMdxMissingMemberMode value) {
        super(NAME, value);
    }
}
