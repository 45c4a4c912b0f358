/*
 * Pairs the fixed name ExecutionMode with an XmlaExecutionMode value and hands both to the
 * XmlaProperty constructor, so the generic value type is XmlaExecutionMode.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaExecutionMode;

public class XmlaExecutionModeProperty extends XmlaProperty<XmlaExecutionMode> {
    public static final String NAME = "ExecutionMode";

    public XmlaExecutionModeProperty(XmlaExecutionMode value) {
        super(NAME, value);
    }
}
