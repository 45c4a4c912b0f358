/*
 * Declares the DISCOVER_LITERALS rowset as six columns at positions 0 to 5: four String columns,
 * then two int columns typed DBTYPE_I4. Only LiteralName is restrictable.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

/**
 * Model of the DISCOVER_LITERALS schema.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
        name = "DISCOVER_LITERALS",
        guid = "C3EF5ECB-0A07-4665-A140-B075722DBDC2"
)
public interface IXmlaDiscoverLiteral extends IXmlaDiscover {

    @XmlaAnDef(name = "LiteralName",
            pos = 0,
            restriction = XmlaAnRestriction.RESTRICTABLE
    )
    String getLiteralName();

    @XmlaAnDef(name = "LiteralValue", pos = 1)
    String getLiteralValue();

    @XmlaAnDef(name = "LiteralInvalidChars", pos = 2)
    String getLiteralInvalidChars();

    @XmlaAnDef(name = "LiteralInvalidStartingChars", pos = 3)
    String getLiteralInvalidStartingChars();

    /**
     * Both trailing columns return primitive int, so neither LiteralMaxLength nor
     * LiteralNameEnumValue can be null, and a getter must yield some number for every row.
     */
    @XmlaAnDef(name = "LiteralMaxLength",
            pos = 4,
            type = CdXmlaSchemaType.DBTYPE_I4
    )
    int getLiteralMaxLength();

    @XmlaAnDef(name = "LiteralNameEnumValue",
            pos = 5,
            type = CdXmlaSchemaType.DBTYPE_I4
    )
    int getLiteralNameEnumValue();
}
