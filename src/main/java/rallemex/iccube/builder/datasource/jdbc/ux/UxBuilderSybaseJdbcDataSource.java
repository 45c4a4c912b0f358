/*
 * Fixes a JDBC data source to the SYBASE_JTDS driver type and returns instances of this class from
 * createEmptyDataSource.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderSybaseJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderSybaseJdbcDataSource() {
        super(OlapBuilderDriverType.SYBASE_JTDS);
    }

    /**
     * Sets SYBASE_JTDS even when the copied source had another driver type.
     */
    public UxBuilderSybaseJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.SYBASE_JTDS);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderSybaseJdbcDataSource();
    }

    /**
     * Drops back to a plain OlapBuilderJdbcDataSource copied from this one while keeping
     * SYBASE_JTDS as the driver type.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.SYBASE_JTDS);
    }

}
