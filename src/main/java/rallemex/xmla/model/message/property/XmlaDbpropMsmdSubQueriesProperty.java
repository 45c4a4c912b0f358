/*
 * Pairs the fixed name DbpropMsmdSubQueries with an XmlaDbpropMsmdSubQueries value and passes both
 * to the XmlaProperty constructor. NAME is public static, so the name is readable without an
 * instance.
 */
package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaDbpropMsmdSubQueries;

public class XmlaDbpropMsmdSubQueriesProperty extends XmlaProperty<XmlaDbpropMsmdSubQueries> {
    public static final String NAME = "DbpropMsmdSubQueries";

    public XmlaDbpropMsmdSubQueriesProperty(XmlaDbpropMsmdSubQueries value) {
        super(NAME, value);
    }
}
