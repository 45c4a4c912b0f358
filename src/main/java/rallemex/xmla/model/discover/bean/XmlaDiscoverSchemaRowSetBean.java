/*
 * Describes one schema rowset entry for DISCOVER_SCHEMA_ROWSETS. It holds the rowset name, GUID
 * and restriction list, plus a mask with one bit per restriction, and the getters return these
 * values as built.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverSchemaRowSet;
import rallemex.xmla.model.types.XmlaHChapterElement;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.List;

public class XmlaDiscoverSchemaRowSetBean implements IXmlaDiscoverSchemaRowSet {
    @XmlElement(name = "SchemaName")
    private String schemaName;
    @XmlElement(name = "SchemaGuid")
    private String schemaGuid;
    /**
     * Each list entry is written as its own repeated Restrictions element, in list order.
     */
    @XmlElements(@XmlElement(name = "Restrictions"))
    private List<XmlaHChapterElement> restrictions;
    @XmlElement(name = "Description")
    private String description;
    @XmlElement(name = "RestrictionsMask")
    private Integer restrictionsMask;

    /**
     * Public no-argument constructor. Every field, including the mask, stays null.
     */
    public XmlaDiscoverSchemaRowSetBean() {

    }

    /**
     * The list is stored, not copied, and description is never set here. Mask example: 3
     * restrictions gives (1 << 3) - 1 = 7 (binary 111), and an empty list gives 0. A null list
     * throws NullPointerException. Because int shifts wrap, 31 entries give Integer.MAX_VALUE and
     * 32 entries give 0.
     */
    public XmlaDiscoverSchemaRowSetBean(String schemaName, String schemaGuid, List<XmlaHChapterElement> restrictions) {
        this.schemaName = schemaName;
        this.restrictions = restrictions;
        this.schemaGuid = schemaGuid;
        // one bit set per supported restriction
        this.restrictionsMask = (1 << restrictions.size()) - 1;
    }

    @Override
    public String getSchemaName() {
        return this.schemaName;
    }

    @Override
    public String getSchemaGuid() {
        return this.schemaGuid;
    }

    @Override
    public List<XmlaHChapterElement> getRestrictions() {
        return this.restrictions;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Integer getRestrictionsMask() {
        return this.restrictionsMask;
    }

}
