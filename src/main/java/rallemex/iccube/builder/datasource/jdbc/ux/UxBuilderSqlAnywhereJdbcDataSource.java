/*
 * Describes a SQL Anywhere JDBC data source that adds a host attribute to the base JDBC settings
 * and copies it in its copy constructor. overrideParams lets the base fill the connection
 * properties first, then adds Host, ServerName and DatabaseName from this source's values. Both
 * edition conversions stay in this class. assertJdbcDriver checks that the SQL Anywhere driver
 * class can be loaded.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSourceException;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "jdbcDSsqlAnywhere")
public class UxBuilderSqlAnywhereJdbcDataSource extends OlapBuilderJdbcDataSource {

    public static final CdProperty HOST = new CdReadWriteProperty(UxBuilderSqlAnywhereJdbcDataSource.class, "host");

    @XmlAttribute
    private String host;

    public UxBuilderSqlAnywhereJdbcDataSource() {
        super(OlapBuilderDriverType.SQLANYWHERE);
    }

    public UxBuilderSqlAnywhereJdbcDataSource(final UxBuilderSqlAnywhereJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.SQLANYWHERE);
        // Keeps host across toUxEdition and fromUxEdition, which both copy through this
        // constructor.
        host = dataSource.host;
    }

    @Override
    protected @Nullable List<UxBuilderDataSourceType> createUxTypes() {
        return null;
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderSqlAnywhereJdbcDataSource();
    }

    @Override
    public OlapBuilderJdbcDataSource toUxEdition() {
        return new UxBuilderSqlAnywhereJdbcDataSource(this);
    }

    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new UxBuilderSqlAnywhereJdbcDataSource(this);
    }

    @Override
    protected void overrideParams(final Properties params) {
        // Runs first so that the keys added below replace any keys of the same name that the base
        // put.
        super.overrideParams(params);

        // Each key has its own check. For example, a blank host with a set server name yields
        // ServerName alone, with no Host key.
        String hostEx = CdXmlParametersUtils.replace(host);
        if (CdStringUtils.isNotNullAndNotBlank(hostEx)) {
            params.put("Host", hostEx);
        }

        String serverName = getServerName();
        String serverNameEx = CdXmlParametersUtils.replace(serverName);
        if (CdStringUtils.isNotNullAndNotBlank(serverNameEx)) {
            params.put("ServerName", serverNameEx);
        }

        // getDbNameEx is used as returned, with no further replace call, unlike host and server
        // name.
        String dbName = getDbNameEx();
        if (CdStringUtils.isNotNullAndNotBlank(dbName)) {
            params.put("DatabaseName", dbName);
        }
    }

    @Override
    public void assertJdbcDriver() throws OlapBuilderJdbcDataSourceException {
        try {
            // A missing driver class becomes a data source exception carrying a message key rather
            // than a ClassNotFoundException.
            Class.forName("sap.jdbc4.sqlanywhere.IDriver"); //$NON-NLS-1$
        }
        catch (ClassNotFoundException ex) {
            throw new OlapBuilderJdbcDataSourceException("dataSourceTestConnectionMissingSqlAnywhere"); //$NON-NLS-1$
        }
    }

}
