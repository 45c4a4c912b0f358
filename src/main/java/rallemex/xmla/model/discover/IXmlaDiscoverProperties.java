/*
 * Declares the DISCOVER_PROPERTIES rowset as six columns at positions 0 to 5. PropertyName is the
 * only restrictable column, and IsRequired is the only one with an explicit type, DBTYPE_BOOL.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnCardinality;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaPropertyAccessType;

/**
 * Model of the DISCOVER_PROPERTIES schema.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
        name = "DISCOVER_PROPERTIES",
        guid = "4B40ADFB-8B09-4758-97BB-636E8AE97BCF"
)
public interface IXmlaDiscoverProperties extends IXmlaDiscover {

    @XmlaAnDef(name = "PropertyName",
            pos = 0,
            restriction = XmlaAnRestriction.RESTRICTABLE,
            cardinality = XmlaAnCardinality.ONE
    )
    String getPropertyName();

    @XmlaAnDef(name = "PropertyDescription", pos = 1)
    String getPropertyDescription();

    @XmlaAnDef(name = "PropertyType",
            pos = 2
    )
    String getPropertyType();

    /**
     * PropertyAccessType shares cardinality ONE with PropertyName but is not restrictable. It
     * returns the model type XmlaPropertyAccessType rather than a String.
     */
    @XmlaAnDef(name = "PropertyAccessType",
            pos = 3,
            cardinality = XmlaAnCardinality.ONE
    )
    XmlaPropertyAccessType getPropertyAccessType();

    @XmlaAnDef(name = "IsRequired",
            pos = 4,
            type = CdXmlaSchemaType.DBTYPE_BOOL
    )
    boolean getIsRequired();

    /**
     * Value is a String column with no type, restriction or cardinality.
     */
    @XmlaAnDef(name = "Value",
            pos = 5
    )
    String getValue();
}
