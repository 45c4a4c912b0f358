/*
 * Declares the DISCOVER_XML_METADATA rowset with a single column, METADATA, typed DBTYPE_XML with
 * cardinality HACK.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnCardinality;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;

/**
 * Model of the DISCOVER_XML_METADATA schema.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
        name = "DISCOVER_XML_METADATA",
        guid = "3444B255-171E-4CB9-AD98-19E57888A75F"
)
public interface IXmlaDiscoverXmlMetaData extends IXmlaDiscover {

    /**
     * The METADATA column of the CSDL rowset has the same name, position, type and cardinality;
     * that rowset also adds restriction columns at negative positions.
     */
    @XmlaAnDef(name = "METADATA",
            pos = 0,
            type = CdXmlaSchemaType.DBTYPE_XML,
            cardinality = XmlaAnCardinality.HACK
    )
    String getMetaData();
}
