/*
 * Holds one row of the DBSCHEMA_CATALOGS rowset as a JAXB-mapped "row" element, one field per
 * column. The string constructor fills in fixed defaults for a named catalog, and the no-argument
 * constructor leaves every field at its Java default. The getters only return the fields.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDBSchemaCatalogs;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.sql.Timestamp;

@XmlRootElement(name = "row")
public class XmlaDBSchemaCatalogsBean implements IXmlaDBSchemaCatalogs {
    @XmlElement(name = "CATALOG_NAME")
    private String catalogName;
    @XmlElement(name = "DESCRIPTION")
    private String description;
    @XmlElement(name = "ROLES")
    private String roles;
    @XmlElement(name = "DATE_MODIFIED")
    private Timestamp dateModified;
    /**
     * A primitive int, so it is always written: 0 when unset, 1100 when built from a catalog name.
     */
    @XmlElement(name = "COMPATIBILITY_LEVEL")
    private int compatibilityLevel;
    @XmlElement(name = "TYPE")
    private int type;
    @XmlElement(name = "VERSION")
    private Integer version;
    @XmlElement(name = "DATABASE_ID")
    private String dataBaseId;
    @XmlElement(name = "DATE_QUERIED")
    private Timestamp dateQueried;
    /**
     * A primitive boolean, so it is written even when unset and reads false unless changed.
     */
    @XmlElement(name = "CURRENTLY_USED")
    private boolean currentlyUsed;
    @XmlElement(name = "POPULARITY")
    private Float popularity;
    @XmlElement(name = "WEIGHTEDPOPULARITY")
    private Double weightedPopularity;
    @XmlElement(name = "CLIENTCACHEREFRESHPOLICY")
    private Integer clientCacheRefreshPolicy;


    /**
     * Leaves object columns null, which JAXB omits from the output by default, and primitive
     * columns at 0 or false.
     */
    public XmlaDBSchemaCatalogsBean() {
    }

    /**
     * Uses the catalog name as the database id too. Description, DATE_MODIFIED, VERSION, the
     * popularity columns and the refresh policy stay null.
     */
    public XmlaDBSchemaCatalogsBean(String catalogName) {
        this.catalogName = catalogName;
        this.roles = "OLAP";
        this.compatibilityLevel = 1100;
        this.type = 0;
        this.dataBaseId = catalogName;
        // Records the moment this row was built, not a time supplied by the caller.
        this.dateQueried = new Timestamp(System.currentTimeMillis());
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getRoles() {
        return roles;
    }

    @Override
    public Timestamp getDateModified() {
        return dateModified;
    }

    @Override
    public int getCompatibilityLevel() {
        return compatibilityLevel;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public String getDataBaseId() {
        return dataBaseId;
    }

    @Override
    public Timestamp getDateQueried() {
        return dateQueried;
    }

    @Override
    public boolean getCurrentlyUsed() {
        return currentlyUsed;
    }

    @Override
    public Float getPopularity() {
        return popularity;
    }

    @Override
    public Double getWeightedPopularity() {
        return weightedPopularity;
    }

    @Override
    public Integer getClientCacheRefreshPolicy() {
        return clientCacheRefreshPolicy;
    }
}
