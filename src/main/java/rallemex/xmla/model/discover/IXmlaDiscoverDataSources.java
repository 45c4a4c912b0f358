/*
 * Declares the DISCOVER_DATASOURCES rowset as seven String columns at positions 0 to 6, none with
 * an explicit type. Five of them are restrictable, and three set a cardinality.
 */
package rallemex.xmla.model.discover;

import rallemex.xmla.model.annotation.XmlaAnCardinality;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

/**
 * Model of the DISCOVER_DATASOURCES schema.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
        name = "DISCOVER_DATASOURCES",
        guid = "06C03D41-F66D-49F3-B1B8-987F7AF4CF18"
)
public interface IXmlaDiscoverDataSources extends IXmlaDiscover {

    @XmlaAnDef(name = "DataSourceName",
            pos = 0,
            restriction = XmlaAnRestriction.RESTRICTABLE,
            cardinality = XmlaAnCardinality.HACK
    )
    String getDataSourceName();

    /**
     * DataSourceDescription and DataSourceInfo are plain output columns with neither a restriction
     * nor a cardinality.
     */
    @XmlaAnDef(name = "DataSourceDescription", pos = 1)
    String getDataSourceDescription();

    @XmlaAnDef(name = "URL",
            pos = 2,
            restriction = XmlaAnRestriction.RESTRICTABLE
    )
    String getUrl();

    @XmlaAnDef(name = "DataSourceInfo", pos = 3)
    String getDataSourceInfo();

    @XmlaAnDef(name = "ProviderName",
            pos = 4,
            restriction = XmlaAnRestriction.RESTRICTABLE,
            cardinality = XmlaAnCardinality.HACK
    )
    String getProviderName();

    /**
     * ProviderType is the only column marked UNBOUND. DataSourceName and ProviderName carry HACK,
     * and the remaining four set no cardinality.
     */
    @XmlaAnDef(name = "ProviderType",
            pos = 5,
            restriction = XmlaAnRestriction.RESTRICTABLE,
            cardinality = XmlaAnCardinality.UNBOUND
    )
    String getProviderType();

    @XmlaAnDef(name = "AuthenticationMode",
            pos = 6,
            restriction = XmlaAnRestriction.RESTRICTABLE
    )
    String getAuthenticationMode();
}
