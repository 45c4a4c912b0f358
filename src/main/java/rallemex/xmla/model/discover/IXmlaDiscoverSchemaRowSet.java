/*
 * Declares the DISCOVER_SCHEMA_ROWSETS rowset as five columns at positions 0 to 4, with SchemaName
 * as the only restrictable column.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaHChapterElement;

import java.util.List;

/**
 * Model of the DISCOVER_SCHEMA_ROWSETS schema.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
        name = "DISCOVER_SCHEMA_ROWSETS",
        guid = "EEA0302B-7922-4992-8991-0E605D0E5593"
)
public interface IXmlaDiscoverSchemaRowSet extends IXmlaDiscover {

    @XmlaAnDef(name = "SchemaName",
            pos = 0,
            restriction = XmlaAnRestriction.RESTRICTABLE
    )
    String getSchemaName();

    @XmlaAnDef(name = "SchemaGuid",
            pos = 1,
            type = CdXmlaSchemaType.DBTYPE_GUID
    )
    String getSchemaGuid();

    /**
     * Restrictions is the one nested column. It is typed DBTYPE_HCHAPTER and returns a List of
     * XmlaHChapterElement, and chapter names its two inner fields, Name and Type.
     */
    @XmlaAnDef(name = "Restrictions",
            pos = 2,
            type = CdXmlaSchemaType.DBTYPE_HCHAPTER,
            chapter = { "Name", "Type" }
    )
    List<XmlaHChapterElement> getRestrictions();

    @XmlaAnDef(name = "Description", pos = 3)
    String getDescription();

    /**
     * RestrictionsMask returns Integer, so unlike a primitive getter it may be null.
     */
    @XmlaAnDef(name = "RestrictionsMask",
            pos = 4,
            type = CdXmlaSchemaType.DBTYPE_UI8
    )
    Integer getRestrictionsMask();
}
