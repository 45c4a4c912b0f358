/*
 * Describes a Snowflake JDBC data source that adds an optional warehouse setting to the base JDBC
 * settings, stored as an XML attribute and carried over by the copy constructor. When connection
 * properties are built, overrideParams lets the base fill them first and then adds the expanded
 * warehouse. assertJdbcDriver checks that the Snowflake driver class can be loaded. Both edition
 * conversions stay in this class, so the warehouse survives them.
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

@XmlRootElement(name = "jdbcDSsnowflake")
public class UxBuilderSnowflakeJdbcDataSource extends OlapBuilderJdbcDataSource {

    public static final CdProperty WAREHOUSE = new CdReadWriteProperty(UxBuilderSnowflakeJdbcDataSource.class, "warehouse");

    @XmlAttribute(required = false)
    private String warehouse;

    public UxBuilderSnowflakeJdbcDataSource() {
        super(OlapBuilderDriverType.SNOWFLAKE);
    }

    public UxBuilderSnowflakeJdbcDataSource(final UxBuilderSnowflakeJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.SNOWFLAKE);
        // Without this copy the warehouse would be lost in toUxEdition and fromUxEdition, which
        // both go through this constructor.
        warehouse = dataSource.warehouse;
    }

    @Override
    protected @Nullable List<UxBuilderDataSourceType> createUxTypes() {
        return null;
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderSnowflakeJdbcDataSource();
    }

    @Override
    public OlapBuilderJdbcDataSource toUxEdition() {
        return new UxBuilderSnowflakeJdbcDataSource(this);
    }

    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new UxBuilderSnowflakeJdbcDataSource(this);
    }

    @Override
    protected void overrideParams(final Properties params) {
        super.overrideParams(params);

        // The value goes through CdXmlParametersUtils.replace first. A null or blank result adds
        // nothing; otherwise, because it is put after the super call, it replaces any warehouse
        // key the base added.
        String warehouseEx = CdXmlParametersUtils.replace(warehouse);
        if (CdStringUtils.isNotNullAndNotBlank(warehouseEx)) {
            params.put("warehouse", warehouseEx);
        }
    }

    @Override
    public void assertJdbcDriver() throws OlapBuilderJdbcDataSourceException {
        try {
            // Loading the class by name only checks that the driver is on the classpath; a
            // ClassNotFoundException becomes a data source exception carrying a message key.
            Class.forName("net.snowflake.client.jdbc.SnowflakeDriver"); //$NON-NLS-1$
        }
        catch (ClassNotFoundException ex) {
            throw new OlapBuilderJdbcDataSourceException("dataSourceTestConnectionMissingSnowflake"); //$NON-NLS-1$
        }
    }

}
