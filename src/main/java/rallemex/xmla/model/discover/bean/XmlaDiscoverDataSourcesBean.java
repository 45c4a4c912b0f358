/*
 * Carries one row of the DISCOVER_DATASOURCES rowset as a JAXB "row" element. Its seven string
 * columns are set once through the public constructor and read back through the getters.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverDataSources;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "row")
public class XmlaDiscoverDataSourcesBean implements IXmlaDiscoverDataSources {
    @XmlElement(name = "DataSourceName")
    private String dataSourceName;
    @XmlElement(name = "DataSourceDescription")
    private String dataSourceDescription;
    @XmlElement(name = "URL")
    private String url;
    @XmlElement(name = "DataSourceInfo")
    private String dataSourceInfo;
    @XmlElement(name = "ProviderName")
    private String providerName;
    @XmlElement(name = "ProviderType")
    private String providerType;
    @XmlElement(name = "AuthenticationMode")
    private String authenticationMode;

    /**
     * Exists only for JAXB, which needs a no-argument constructor. It is private so application
     * code must supply every column through the other constructor.
     */
    private XmlaDiscoverDataSourcesBean() {

    }

    /**
     * Stores each argument as given, with no checks or trimming. Passing null for a column makes
     * JAXB leave that element out of the row, since none of the mappings is nillable.
     */
    public XmlaDiscoverDataSourcesBean(String dataSourceName, String dataSourceDescription, String url,
                                       String dataSourceInfo, String providerName,
                                       String providerType, String authenticationMode) {
        this.dataSourceName = dataSourceName;
        this.dataSourceDescription = dataSourceDescription;
        this.url = url;
        this.dataSourceInfo = dataSourceInfo;
        this.providerName = providerName;
        this.providerType = providerType;
        this.authenticationMode = authenticationMode;
    }

    @Override
    public String getDataSourceName() {
        return this.dataSourceName;
    }

    @Override
    public String getDataSourceDescription() {
        return this.dataSourceDescription;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public String getDataSourceInfo() {
        return this.dataSourceInfo;
    }

    @Override
    public String getProviderName() {
        return this.providerName;
    }

    @Override
    public String getProviderType() {
        return this.providerType;
    }

    @Override
    public String getAuthenticationMode() {
        return this.authenticationMode;
    }

}
