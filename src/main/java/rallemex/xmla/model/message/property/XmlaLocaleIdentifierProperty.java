/*
 * Pairs the fixed name LocaleIdentifier with a CdLanguageIdentifier value and hands both to the
 * XmlaProperty constructor, so the stored value keeps that type.
 */
package rallemex.xmla.model.message.property;

import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.xmla.model.message.XmlaProperty;

public class XmlaLocaleIdentifierProperty extends XmlaProperty<CdLanguageIdentifier> {
    public static final String NAME = "LocaleIdentifier";

    public XmlaLocaleIdentifierProperty(CdLanguageIdentifier value) {
        super(NAME, value);
    }
}
