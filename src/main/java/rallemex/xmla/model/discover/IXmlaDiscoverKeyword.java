/*
 * Declares the DISCOVER_KEYWORDS rowset, whose only column, Keyword at pos 0, is both the output
 * and the one restrictable field.
 */
package rallemex.xmla.model.discover;

import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

/**
 * Model of the DISCOVER_KEYWORDS schema.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
        name = "DISCOVER_KEYWORDS",
        guid = "1426C443-4CDD-4A40-8F45-572FAB9BBAA1"
)
public interface IXmlaDiscoverKeyword extends IXmlaDiscover {

    /**
     * Keyword declares no type or cardinality, only a name, a position and the restrictable flag.
     */
    @XmlaAnDef(name = "Keyword",
            pos = 0,
            restriction = XmlaAnRestriction.RESTRICTABLE
    )
    String getKeyword();
}
